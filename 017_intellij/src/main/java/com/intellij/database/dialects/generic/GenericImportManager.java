/*
 * Sets up data import for Dbms.UNKNOWN, passing CLOB as its type name and mergers built with
 * INTEGER and NUMBER. isSuitable accepts any DBMS and version.
 */
package com.intellij.database.dialects.generic;

import com.intellij.database.Dbms;
import com.intellij.database.dbimport.ImportManager;
import com.intellij.database.dbimport.TypeMerger;
import com.intellij.database.util.Version;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenericImportManager extends ImportManager {
  public GenericImportManager() {
    super(Dbms.UNKNOWN, "CLOB", 1, false, false, false, false,
          new TypeMerger.IntegerMerger("INTEGER"),
          new TypeMerger.DoubleMerger("NUMBER"));
  }

  @Override
  protected boolean isSuitable(@NotNull Dbms dbms, @Nullable Version productVersion) {
    return true;
  }
}

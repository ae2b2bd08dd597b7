// Stand-in for the host: the metamodel of a DBMS's generated database model.
package com.intellij.database.model.meta;

import com.intellij.database.Dbms;
import com.intellij.database.model.MetaModel;
import org.jetbrains.annotations.NotNull;

public class BasicMetaModel extends MetaModel {
  public BasicMetaModel(@NotNull Dbms dbms) {
    super(dbms);
  }
}

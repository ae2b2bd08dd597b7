// Stand-in for the host: the description of a DBMS's database model (its kinds and properties).
package com.intellij.database.model;

import com.intellij.database.Dbms;
import org.jetbrains.annotations.NotNull;

public class MetaModel {
  public final @NotNull Dbms dbms;

  public MetaModel(@NotNull Dbms dbms) {
    this.dbms = dbms;
  }
}

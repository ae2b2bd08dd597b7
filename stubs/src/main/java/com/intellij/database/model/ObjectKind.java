// Stand-in for the host: the kind of a database model object (table, view, schema, ...).
package com.intellij.database.model;

import org.jetbrains.annotations.NotNull;

public class ObjectKind {
  public static final ObjectKind SCHEMA = new ObjectKind("schema");
  public static final ObjectKind TABLE = new ObjectKind("table");
  public static final ObjectKind VIEW = new ObjectKind("view");

  private final String myCode;

  public ObjectKind(@NotNull String code) {
    myCode = code;
  }

  @NotNull
  public String code() {
    return myCode;
  }

  @Override
  public String toString() {
    return myCode;
  }
}

// Stand-in for the host: a column's type as the remote driver sees it.
package com.intellij.database.remote.jdbc;

import java.io.Serializable;

public class ColumnInfo implements Serializable {
  public final String javaClassName;
  public final String typeName;
  public final int type;
  public final int index;

  public ColumnInfo(String javaClassName, String typeName, int type, int index) {
    this.javaClassName = javaClassName;
    this.typeName = typeName;
    this.type = type;
    this.index = index;
  }
}

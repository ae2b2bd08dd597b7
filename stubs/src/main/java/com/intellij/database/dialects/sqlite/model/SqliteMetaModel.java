// Stand-in for the host: the sqlite database models metamodel.
package com.intellij.database.dialects.sqlite.model;

import com.intellij.database.Dbms;
import com.intellij.database.model.meta.BasicMetaModel;

public final class SqliteMetaModel {
  public static final BasicMetaModel MODEL = new BasicMetaModel(Dbms.SQLITE);

  private SqliteMetaModel() {
  }
}

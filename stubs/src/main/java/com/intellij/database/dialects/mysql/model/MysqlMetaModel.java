// Stand-in for the host: the mysql database models metamodel.
package com.intellij.database.dialects.mysql.model;

import com.intellij.database.Dbms;
import com.intellij.database.model.meta.BasicMetaModel;

public final class MysqlMetaModel {
  public static final BasicMetaModel MODEL = new BasicMetaModel(Dbms.MYSQL);

  private MysqlMetaModel() {
  }
}

// Stand-in for the host: the db2 database models metamodel.
package com.intellij.database.dialects.db2.model;

import com.intellij.database.Dbms;
import com.intellij.database.model.meta.BasicMetaModel;

public final class Db2MetaModel {
  public static final BasicMetaModel MODEL = new BasicMetaModel(Dbms.DB2);

  private Db2MetaModel() {
  }
}

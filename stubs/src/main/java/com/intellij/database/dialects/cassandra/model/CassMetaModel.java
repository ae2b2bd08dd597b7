// Stand-in for the host: the cassandra database models metamodel.
package com.intellij.database.dialects.cassandra.model;

import com.intellij.database.Dbms;
import com.intellij.database.model.meta.BasicMetaModel;

public final class CassMetaModel {
  public static final BasicMetaModel MODEL = new BasicMetaModel(Dbms.CASSANDRA);

  private CassMetaModel() {
  }
}

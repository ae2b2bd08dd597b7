// Stand-in for the host: the postgres database models metamodel.
package com.intellij.database.dialects.postgres.model;

import com.intellij.database.Dbms;
import com.intellij.database.model.meta.BasicMetaModel;

public final class PgMetaModel {
  public static final BasicMetaModel MODEL = new BasicMetaModel(Dbms.POSTGRES);

  private PgMetaModel() {
  }
}

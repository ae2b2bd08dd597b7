// Stand-in for the host: the mssql database models metamodel.
package com.intellij.database.dialects.mssql.model;

import com.intellij.database.Dbms;
import com.intellij.database.model.meta.BasicMetaModel;

public final class MsMetaModel {
  public static final BasicMetaModel MODEL = new BasicMetaModel(Dbms.MSSQL);

  private MsMetaModel() {
  }
}

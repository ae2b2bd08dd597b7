// Stand-in for the host: the hsql database models metamodel.
package com.intellij.database.dialects.hsql.model;

import com.intellij.database.Dbms;
import com.intellij.database.model.meta.BasicMetaModel;

public final class HsqlMetaModel {
  public static final BasicMetaModel MODEL = new BasicMetaModel(Dbms.HSQL);

  private HsqlMetaModel() {
  }
}

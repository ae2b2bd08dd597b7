// Stand-in for the host: the oracle database models metamodel.
package com.intellij.database.dialects.oracle.model;

import com.intellij.database.Dbms;
import com.intellij.database.model.meta.BasicMetaModel;

public final class OraMetaModel {
  public static final BasicMetaModel MODEL = new BasicMetaModel(Dbms.ORACLE);

  private OraMetaModel() {
  }
}

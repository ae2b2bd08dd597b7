// Stand-in for the host: the derby database models metamodel.
package com.intellij.database.dialects.derby.model;

import com.intellij.database.Dbms;
import com.intellij.database.model.meta.BasicMetaModel;

public final class DerbyMetaModel {
  public static final BasicMetaModel MODEL = new BasicMetaModel(Dbms.DERBY);

  private DerbyMetaModel() {
  }
}

// Stand-in for the host: the sybase database models metamodel.
package com.intellij.database.dialects.sybase.model;

import com.intellij.database.Dbms;
import com.intellij.database.model.meta.BasicMetaModel;

public final class AseMetaModel {
  public static final BasicMetaModel MODEL = new BasicMetaModel(Dbms.SYBASE);

  private AseMetaModel() {
  }
}

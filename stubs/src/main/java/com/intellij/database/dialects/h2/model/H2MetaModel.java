// Stand-in for the host: the h2 database models metamodel.
package com.intellij.database.dialects.h2.model;

import com.intellij.database.Dbms;
import com.intellij.database.model.meta.BasicMetaModel;

public final class H2MetaModel {
  public static final BasicMetaModel MODEL = new BasicMetaModel(Dbms.H2);

  private H2MetaModel() {
  }
}

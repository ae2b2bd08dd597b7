// Stand-in for the host: the unknown database models metamodel.
package com.intellij.database.dialects.generic.model;

import com.intellij.database.Dbms;
import com.intellij.database.model.meta.BasicMetaModel;

public final class GenericMetaModel {
  public static final BasicMetaModel MODEL = new BasicMetaModel(Dbms.UNKNOWN);

  private GenericMetaModel() {
  }
}

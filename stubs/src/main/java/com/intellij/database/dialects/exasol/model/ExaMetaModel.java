// Stand-in for the host: the exasol database models metamodel.
package com.intellij.database.dialects.exasol.model;

import com.intellij.database.Dbms;
import com.intellij.database.model.meta.BasicMetaModel;

public final class ExaMetaModel {
  public static final BasicMetaModel MODEL = new BasicMetaModel(Dbms.EXASOL);

  private ExaMetaModel() {
  }
}

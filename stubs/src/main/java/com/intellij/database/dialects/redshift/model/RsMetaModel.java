// Stand-in for the host: the redshift database models metamodel.
package com.intellij.database.dialects.redshift.model;

import com.intellij.database.Dbms;
import com.intellij.database.model.meta.BasicMetaModel;

public final class RsMetaModel {
  public static final BasicMetaModel MODEL = new BasicMetaModel(Dbms.REDSHIFT);

  private RsMetaModel() {
  }
}

// Stand-in for the host: the ClickHouse database model's metamodel.
package com.intellij.database.dialects.clickhouse.model;

import com.intellij.database.Dbms;
import com.intellij.database.model.meta.BasicMetaModel;

public final class CHouseMetaModel {
  public static final BasicMetaModel MODEL = new BasicMetaModel(Dbms.CLICKHOUSE);

  private CHouseMetaModel() {
  }
}

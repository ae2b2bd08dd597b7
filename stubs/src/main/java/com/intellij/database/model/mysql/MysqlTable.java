// Stand-in for the host: a MySQL table.
package com.intellij.database.model.mysql;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface MysqlTable extends BasicTable {
  @Nullable
  default String getEngine() {
    // Null here; the host reports the table's engine.
    return null;
  }

  @Nullable
  default String getCollation() {
    return null;
  }

  @Override
  @Nullable
  default MysqlSchema getSchema() {
    BasicElement p = getParent();
    return p instanceof MysqlSchema ? (MysqlSchema)p : null;
  }
}

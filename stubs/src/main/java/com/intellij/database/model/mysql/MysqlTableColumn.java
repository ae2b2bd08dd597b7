// Stand-in for the host: a MySQL table column.
package com.intellij.database.model.mysql;

import com.intellij.database.model.basic.*;
import com.intellij.database.model.properties.MysqlColumnKind;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface MysqlTableColumn extends BasicTableColumn {
  default boolean isAutoInc() {
    return false;
  }

  @NotNull
  default MysqlColumnKind getColumnKind() {
    return MysqlColumnKind.NORMAL;
  }

  @Nullable
  default String getCollation() {
    return null;
  }

  /** The "on update" expression, e.g. CURRENT_TIMESTAMP. */
  @Nullable
  default String getOnUpdate() {
    return null;
  }
}

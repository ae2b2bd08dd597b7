// Stand-in for the host: a Redshift external table (of an external schema).
package com.intellij.database.model.redshift;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface RedshiftExternalTable extends BasicTable {
  /** The external schema's name as the table gives it. */
  @Nullable
  default String getSchemaName() {
    BasicSchema s = getSchema();
    return s == null ? null : s.getName();
  }
}

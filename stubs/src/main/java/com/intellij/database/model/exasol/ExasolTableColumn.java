// Stand-in for the host: an Exasol table column.
package com.intellij.database.model.exasol;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface ExasolTableColumn extends BasicTableColumn {
  /** Whether the table is distributed by this column. */
  default boolean isDistKey() {
    return false;
  }
}

// Stand-in for the host: a Sybase table column.
package com.intellij.database.model.sybase;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface SybaseTableColumn extends BasicTableColumn {
  /** Whether the column is an identity column. */
  default boolean isAutoInc() {
    return false;
  }
}

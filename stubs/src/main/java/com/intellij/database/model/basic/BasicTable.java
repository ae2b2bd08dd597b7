// Stand-in for the host: a table.
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface BasicTable extends BasicTableOrView {
  default boolean isTemporary() {
    return false;
  }
}

// Stand-in for the host: a column of a database model.
package com.intellij.database.model;

import org.jetbrains.annotations.Nullable;

public interface DasColumn extends DasObject {
  /** The column's default expression, if any. */
  @Nullable
  default String getDefault() {
    return null;
  }

  default boolean isNotNull() {
    return false;
  }

  default @org.jetbrains.annotations.NotNull DataType getDataType() {
    return DataType.UNKNOWN;
  }
}

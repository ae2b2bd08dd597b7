// Stand-in for the host: a column of a table-like object in a modifiable database model.
package com.intellij.database.model.basic;

import com.intellij.database.model.DataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BasicModLikeColumn extends BasicLikeColumn, BasicModNamedElement {
  default void setPosition(short position) {
  }

  default void setDataType(@NotNull DataType dataType) {
  }

  default void setNotNull(boolean notNull) {
  }

  default void setDefaultExpression(@Nullable String expression) {
  }
}

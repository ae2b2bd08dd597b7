// Stand-in for the host: a column of a table-like object.
package com.intellij.database.model.basic;

import com.intellij.database.model.DataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface BasicLikeColumn extends BasicNamedElement, BasicArrangedElement {
  @Nullable
  default BasicLikeTable getLikeTable() {
    BasicElement p = getParent();
    return p instanceof BasicLikeTable ? (BasicLikeTable)p : null;
  }

  @NotNull
  DataType getDataType();

  /**
   * This stub always answers false; the host reports the column's stored nullability.
   */
  default boolean isNotNull() {
    return false;
  }

  @Nullable
  default String getDefaultExpression() {
    return null;
  }
}

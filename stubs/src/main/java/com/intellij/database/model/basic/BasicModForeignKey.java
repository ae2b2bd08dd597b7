// Stand-in for the host: a foreign key of a modifiable database model.
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BasicModForeignKey extends BasicForeignKey, BasicModElement {
  @Nullable BasicTableOrView getRefTable();

  void setRefKeyName(@Nullable String name);

  /**
   * These setters are empty here and drop their argument; the host's setters store it.
   */
  default void setColNames(@org.jetbrains.annotations.NotNull java.util.List<String> names) {
  }

  default void setRefColNames(@org.jetbrains.annotations.NotNull java.util.List<String> names) {
  }

  default void setRefSchemaName(@Nullable String name) {
  }

  default void setRefTableName(@Nullable String name) {
  }
}

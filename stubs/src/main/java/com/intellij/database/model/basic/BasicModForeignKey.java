// Stand-in for the host: a foreign key of a modifiable database model.
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BasicModForeignKey extends BasicForeignKey, BasicModElement {
  @Nullable BasicTableOrView getRefTable();

  void setRefKeyName(@Nullable String name);
}

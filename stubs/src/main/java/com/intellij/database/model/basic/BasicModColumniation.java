// Stand-in for the host: a key or index of a modifiable database model, over columns of its table.
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface BasicModColumniation extends BasicColumniation, BasicModNamedElement {
  default void setColNames(@NotNull List<String> names) {
  }
}

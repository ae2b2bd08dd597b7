// Stand-in for the host: an index of a modifiable database model.
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;

import java.util.Set;

public interface BasicModIndex extends BasicIndex, BasicModColumniation {
  default void setUnique(boolean unique) {
  }

  default void setReverseColNames(@NotNull Set<String> names) {
  }
}

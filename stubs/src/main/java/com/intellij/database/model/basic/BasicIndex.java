// Stand-in for the host: an index of a table.
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface BasicIndex extends BasicColumniation {
  default boolean isUnique() {
    return false;
  }

  /** Names of the columns sorted in descending order. */
  @NotNull
  default java.util.Set<String> getReverseColNames() {
    return java.util.Collections.emptySet();
  }
}

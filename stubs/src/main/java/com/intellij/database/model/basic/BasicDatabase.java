// Stand-in for the host: a database of a model.
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface BasicDatabase extends BasicMajorObject, BasicNamespace {
  /**
   * This stub always answers false; the host reports the database's stored flag.
   */
  default boolean isCurrent() {
    return false;
  }

  @Nullable
  default BasicSchema getCurrentSchema() {
    for (BasicElement e : getChildren()) {
      if (e instanceof BasicSchema && ((BasicSchema)e).isCurrent()) return (BasicSchema)e;
    }
    return null;
  }
}

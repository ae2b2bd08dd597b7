// Stand-in for the host: a foreign key.
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface BasicForeignKey extends BasicConstraint, BasicColumniation {
  @Nullable
  BasicLikeTable getRefTable();

  @Nullable
  default BasicSchema getRefSchema() {
    BasicLikeTable t = getRefTable();
    return t == null ? null : t.getSchema();
  }

  @NotNull
  java.util.List<String> getRefColNames();

  @Nullable
  default String getOnUpdate() {
    return null;
  }

  @Nullable
  default String getOnDelete() {
    return null;
  }

  /**
   * This stub always answers false; the host reports the key's stored deferrability.
   */
  default boolean isDeferrable() {
    return false;
  }

  default boolean isInitiallyDeferred() {
    return false;
  }

  @Override
  @Nullable
  default BasicLikeTable getLikeTable() {
    BasicElement p = getParent();
    return p instanceof BasicLikeTable ? (BasicLikeTable)p : null;
  }

  @Override
  @NotNull
  default Iterable<? extends BasicElement> getPredecessors() {
    BasicLikeTable t = getRefTable();
    return t == null ? java.util.Collections.emptyList() : java.util.Collections.singletonList(t);
  }
}

// Stand-in for the host: a primary or unique key.
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface BasicKey extends BasicConstraint, BasicColumniation {
  /**
   * Always false in this stub, whereas the real model reports whether each key is primary.
   */
  default boolean isPrimary() {
    return false;
  }

  @Override
  @Nullable
  default BasicLikeTable getLikeTable() {
    BasicElement p = getParent();
    return p instanceof BasicLikeTable ? (BasicLikeTable)p : null;
  }
}

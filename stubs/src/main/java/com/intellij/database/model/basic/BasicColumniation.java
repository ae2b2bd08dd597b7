// Stand-in for the host: an object over a list of columns of its table (key, index).
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface BasicColumniation extends BasicNamedElement {
  @NotNull
  java.util.List<String> getColNames();

  @Nullable
  default BasicLikeTable getLikeTable() {
    BasicElement p = getParent();
    return p instanceof BasicLikeTable ? (BasicLikeTable)p : null;
  }

  /** Whether the name was made up by the database rather than given. */
  default boolean isNameSurrogate() {
    return false;
  }
}

// Stand-in for the host: a constraint of a table.
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface BasicConstraint extends BasicNamedElement {
  @Nullable
  default BasicLikeTable getLikeTable() {
    BasicElement p = getParent();
    return p instanceof BasicLikeTable ? (BasicLikeTable)p : null;
  }
}

// Stand-in for the host: a schema of a database model.
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;

public interface BasicSchema extends BasicNamedElement, BasicNamespace {
  default boolean isCurrent() {
    return false;
  }

  @org.jetbrains.annotations.Nullable
  default BasicDatabase getDatabase() {
    BasicElement p = getParent();
    return p instanceof BasicDatabase ? (BasicDatabase)p : null;
  }

  @NotNull
  default String getNaturalName() {
    return getName();
  }
}

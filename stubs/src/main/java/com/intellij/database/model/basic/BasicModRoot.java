// Stand-in for the host: the root of a modifiable database model.
package com.intellij.database.model.basic;

public interface BasicModRoot extends BasicRoot {
  default void setServerVersion(@org.jetbrains.annotations.Nullable com.intellij.database.util.Version version) {
  }
}

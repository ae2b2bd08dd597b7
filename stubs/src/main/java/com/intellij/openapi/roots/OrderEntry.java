// Stand-in for the host: a dependency of a module.
package com.intellij.openapi.roots;

public interface OrderEntry {
  default @org.jetbrains.annotations.NotNull String getPresentableName() {
    return "";
  }
}

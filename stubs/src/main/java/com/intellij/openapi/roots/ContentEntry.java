// Stand-in for the host: a content root of a module.
package com.intellij.openapi.roots;

import org.jetbrains.annotations.NotNull;

public interface ContentEntry {
  void addExcludeFolder(@NotNull String url);

  @NotNull ModifiableRootModel getRootModel();
}

// Stand-in for the host: one settings file of the store.
package com.intellij.openapi.components;

import org.jetbrains.annotations.NotNull;

public interface StateStorage {
  boolean hasState(@NotNull String componentName, boolean reloadData);
}

// Stand-in for the host: the settings files of a project; none hold any state here.
package com.intellij.openapi.components.impl.stores;

import com.intellij.openapi.components.StateStorage;
import com.intellij.openapi.components.Storage;
import org.jetbrains.annotations.NotNull;

public class StateStorageManager {
  public @NotNull StateStorage getStateStorage(@NotNull Storage storageSpec) {
    return (componentName, reloadData) -> false;
  }

  public @NotNull String expandMacros(@NotNull String path) {
    return path;
  }
}

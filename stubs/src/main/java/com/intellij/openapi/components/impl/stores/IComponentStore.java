// Stand-in for the host: the settings store of a project.
package com.intellij.openapi.components.impl.stores;

import org.jetbrains.annotations.NotNull;

public interface IComponentStore {
  @NotNull StateStorageManager getStateStorageManager();
}

// Stand-in for the host: service helpers (the host's file-level functions of its services file).
package com.intellij.openapi.components;

import com.intellij.openapi.components.impl.stores.IComponentStore;
import com.intellij.openapi.components.impl.stores.StateStorageManager;
import org.jetbrains.annotations.NotNull;

public final class ServiceKt {
  private ServiceKt() {
  }

  public static @NotNull IComponentStore getStateStore(@NotNull ComponentManager componentManager) {
    StateStorageManager manager = new StateStorageManager();
    return () -> manager;
  }
}

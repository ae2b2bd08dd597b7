// Stand-in for the host: hands out the services of a module.
package com.intellij.openapi.module;

import org.jetbrains.annotations.NotNull;

public class ModuleServiceManager {
  public static <T> T getService(@NotNull Module module, @NotNull Class<T> serviceClass) {
    return module.getService(serviceClass);
  }
}

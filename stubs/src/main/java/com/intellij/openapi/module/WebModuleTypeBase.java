// Stand-in for the host: the web module type; a module is a web module when its type has the web module id.
package com.intellij.openapi.module;

import org.jetbrains.annotations.NotNull;

public final class WebModuleTypeBase {
  public static final String WEB_MODULE = "WEB_MODULE";

  private WebModuleTypeBase() {
  }

  public static boolean isWebModule(@NotNull Module module) {
    ModuleType<?> type = ModuleType.get(module);
    return type != null && WEB_MODULE.equals(type.getId());
  }
}

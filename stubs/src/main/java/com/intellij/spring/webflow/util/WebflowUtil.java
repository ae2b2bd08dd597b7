// Stand-in for the host: the Spring Web Flow plug-in's helpers (no module has Web Flow here).
package com.intellij.spring.webflow.util;

import com.intellij.openapi.module.Module;
import org.jetbrains.annotations.NotNull;

public class WebflowUtil {
  public static boolean isWebFlowAvailable(@NotNull Module module) {
    return false;
  }
}

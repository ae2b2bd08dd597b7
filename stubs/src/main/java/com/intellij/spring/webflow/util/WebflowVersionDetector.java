// Stand-in for the host: the Spring Web Flow plug-in's detection of a module's Web Flow version.
package com.intellij.spring.webflow.util;

import com.intellij.openapi.module.Module;
import com.intellij.spring.webflow.model.WebflowVersion;
import org.jetbrains.annotations.NotNull;

public class WebflowVersionDetector {
  public static @NotNull WebflowVersion detect(@NotNull Module module) {
    return WebflowVersion.Webflow_2_0;
  }
}

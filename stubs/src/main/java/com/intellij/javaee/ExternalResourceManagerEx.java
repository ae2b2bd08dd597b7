// Stand-in for the host: the catalogue of external XML resources and doctypes.
package com.intellij.javaee;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class ExternalResourceManagerEx {
  private static final ExternalResourceManagerEx INSTANCE = new ExternalResourceManagerEx();

  public static ExternalResourceManagerEx getInstanceEx() {
    return INSTANCE;
  }

  /** The doctype HTML files of the project use when they declare none. */
  public @NotNull String getDefaultHtmlDoctype(@NotNull Project project) {
    return "";
  }
}

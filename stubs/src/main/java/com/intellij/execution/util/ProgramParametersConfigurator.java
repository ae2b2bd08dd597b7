// Stand-in for the host: expands path macros in run configuration values.
package com.intellij.execution.util;

import org.jetbrains.annotations.NotNull;

public class ProgramParametersConfigurator {
  /** No macros are known here, so the path comes back unchanged. */
  public static @NotNull String expandMacros(@NotNull String path) {
    return path;
  }
}

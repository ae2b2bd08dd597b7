// Stand-in for the host: expands path macros in run configuration values.
package com.intellij.execution.util;

import org.jetbrains.annotations.NotNull;

public class ProgramParametersConfigurator {
  /** No macros are known here, so the path comes back unchanged. */
  public static @NotNull String expandMacros(@NotNull String path) {
    return path;
  }

  /** Expands the macros (none are known here) and splits the text into parameters, as a shell would. */
  public static @NotNull java.util.List<String> expandMacrosAndParseParameters(@NotNull String parametersString) {
    return com.intellij.util.execution.ParametersListUtil.parse(expandMacros(parametersString));
  }
}

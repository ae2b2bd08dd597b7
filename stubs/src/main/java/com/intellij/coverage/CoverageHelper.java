// Stand-in for the host: stores coverage settings of run configurations and attaches coverage to processes (keeps nothing here).
package com.intellij.coverage;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.util.InvalidDataException;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CoverageHelper {
  private CoverageHelper() {
  }

  public static void attachToProcess(@NotNull RunConfiguration configuration, @NotNull ProcessHandler handler, @Nullable RunnerSettings runnerSettings) {
  }

  public static void doReadExternal(@NotNull RunConfiguration configuration, @NotNull Element element) throws InvalidDataException {
  }

  public static void doWriteExternal(@NotNull RunConfiguration configuration, @NotNull Element element) {
  }
}

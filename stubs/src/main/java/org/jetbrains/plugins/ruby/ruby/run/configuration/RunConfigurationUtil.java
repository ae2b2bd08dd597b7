// Stand-in for the host: the Ruby plug-in's run-configuration checks (all pass here).
package org.jetbrains.plugins.ruby.ruby.run.configuration;

import com.intellij.execution.configurations.RuntimeConfigurationException;
import org.jetbrains.annotations.NotNull;

public final class RunConfigurationUtil {
  private RunConfigurationUtil() {
  }

  public static void inspectSDK(@NotNull AbstractRubyRunConfiguration<?> configuration, boolean isExecution) throws RuntimeConfigurationException {
  }

  /** A failed check: an ExecutionException when the run starts, else a configuration error shown in the editor. */
  public static void throwExecutionOrRuntimeException(@NotNull String message, boolean isExecution)
    throws com.intellij.execution.ExecutionException, RuntimeConfigurationException {
    if (isExecution) throw new com.intellij.execution.ExecutionException(message);
    throw new RuntimeConfigurationException(message);
  }

  public static void inspectWorkingDirectory(boolean mustBeSpecified, @NotNull AbstractRubyRunConfiguration<?> configuration,
                                             boolean isExecution) throws RuntimeConfigurationException {
  }

  /** The arguments joined by spaces. */
  public static @NotNull String collectArguments(@NotNull String @NotNull ... arguments) {
    return String.join(" ", arguments);
  }
}

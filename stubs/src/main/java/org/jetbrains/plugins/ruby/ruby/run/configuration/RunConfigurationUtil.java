// Stand-in for the host: the Ruby plug-in's run-configuration checks (all pass here).
package org.jetbrains.plugins.ruby.ruby.run.configuration;

import com.intellij.execution.configurations.RuntimeConfigurationException;
import org.jetbrains.annotations.NotNull;

public final class RunConfigurationUtil {
  private RunConfigurationUtil() {
  }

  public static void inspectSDK(@NotNull AbstractRubyRunConfiguration<?> configuration, boolean isExecution) throws RuntimeConfigurationException {
  }
}

// Stand-in for the host: the Ruby plug-in's usage statistics of run-configuration changes (logs nothing here).
package org.jetbrains.plugins.ruby.statistic;

import com.intellij.execution.configurations.ConfigurationType;
import org.jetbrains.annotations.Nullable;

public final class RubyRunConfigurationSettingChangesCollector {
  private RubyRunConfigurationSettingChangesCollector() {
  }

  public static void logDoNotUseRCovChange(@Nullable ConfigurationType type, boolean oldValue, boolean newValue) {
  }

  public static void logCoverageInTestFolderChange(@Nullable ConfigurationType type, boolean oldValue, boolean newValue) {
  }

  public static void logBranchCoverageChange(@Nullable ConfigurationType type, boolean oldValue, boolean newValue) {
  }

  public static void logForkedProcessesCoverageChange(@Nullable ConfigurationType type, boolean oldValue, boolean newValue) {
  }
}

// Stand-in for the host: the Ruby plug-in's usage statistics of run-configuration settings.
package org.jetbrains.plugins.ruby.statistic;

import com.intellij.internal.statistic.eventLog.events.EventId3;

public final class RubyRunConfigurationSettingProjectCollector {
  public static final EventId3<Integer, Class<?>, Boolean> CONFIGURED_DO_NOT_USE_RCOV_CHANGE = new EventId3<>("configured.do.not.use.rcov");
  public static final EventId3<Integer, Class<?>, Boolean> CONFIGURED_COVERAGE_IN_TEST_FOLDER_CHANGE = new EventId3<>("configured.coverage.in.test.folder");
  public static final EventId3<Integer, Class<?>, Boolean> CONFIGURED_BRANCH_COVERAGE = new EventId3<>("configured.branch.coverage");
  public static final EventId3<Integer, Class<?>, Boolean> CONFIGURED_FORKED_PROCESSES_COVERAGE = new EventId3<>("configured.forked.processes.coverage");

  private RubyRunConfigurationSettingProjectCollector() {
  }
}

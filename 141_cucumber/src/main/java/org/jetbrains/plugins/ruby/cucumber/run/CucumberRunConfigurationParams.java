package org.jetbrains.plugins.ruby.cucumber.run;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.rails.preload.PreLoadUtil;
import org.jetbrains.plugins.ruby.ruby.run.configuration.AbstractRubyTestsRunConfigurationParams;

/**
 * The Cucumber settings of a run: what to run (a features folder with a mask, or one feature file),
 * the name and tags filters, the runner and its options. Both the run configuration and its editor
 * hold them, so BaseCucumberRunConfigurationUtil.copyParams can copy one into the other.
 */
public interface CucumberRunConfigurationParams {
  Project getProject();

  AbstractRubyTestsRunConfigurationParams.TestType getTestType();

  void setTestType(@NotNull AbstractRubyTestsRunConfigurationParams.TestType testType);

  String getTestsFolderPath();

  void setTestsFolderPath(String path);

  String getTestScriptPath();

  void setTestScriptPath(String path);

  String getTestFileMask();

  void setTestFileMask(String mask);

  String getFeatureElementNameFilter();

  void setFeatureElementNameFilter(String nameFilter);

  String getTagsFilters();

  void setTagsFilter(String tagsFilter);

  String getRunnerOptions();

  void setRunnerOptions(String options);

  @Nullable
  String getRunnerGemVersion();

  void setRunnerGemVersion(@Nullable String gemVersion);

  boolean isBacktraceEnabled();

  void setBacktraceEnabled(boolean enabled);

  boolean isVerboseEnabled();

  void setVerboseEnabled(boolean enabled);

  @NotNull
  PreLoadUtil.PreLoadServer getPreloadServer();

  void setPreloadServer(@NotNull PreLoadUtil.PreLoadServer server);

  boolean shouldUseCustomCucumberRunner();

  void setShouldUseCustomCucumberRunner(boolean useCustomRunner);

  String getCustomCucumberRunnerPath();

  void setCustomCucumberRunnerPath(String path);
}

package com.intellij.lang.javascript.buildTools.npm.rc;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.RunManager;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An npm run configuration: its settings are replaced as a whole through {@link NpmRunSettings.Builder}.
 */
public class NpmRunConfiguration implements RunConfiguration {
  private final Project myProject;
  private final ConfigurationFactory myFactory;
  private String myName;
  private NpmRunSettings myRunSettings = NpmRunSettings.builder().build();

  public NpmRunConfiguration(@NotNull Project project, @Nullable ConfigurationFactory factory, @Nullable String name) {
    myProject = project;
    myFactory = factory;
    myName = name;
  }

  @NotNull
  @Override
  public Project getProject() {
    return myProject;
  }

  @Nullable
  public ConfigurationFactory getFactory() {
    return myFactory;
  }

  public String getName() {
    return myName;
  }

  public void setName(String name) {
    myName = name;
  }

  @NotNull
  public NpmRunSettings getRunSettings() {
    return myRunSettings;
  }

  public void setRunSettings(@NotNull NpmRunSettings runSettings) {
    myRunSettings = runSettings;
  }

  /** Refuses settings that cannot run: no package.json at the path, no script for the run command, no usable interpreter. */
  public void checkConfiguration() throws RuntimeConfigurationException {
    NpmRunConfigurationUtil.check(myProject, myRunSettings);
  }

  /** The state a run of this configuration starts from: its settings run through Node.js. */
  @NotNull
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) throws ExecutionException {
    return new NpmRunProfileState(myRunSettings, environment);
  }

  /** Names the configuration after its scripts, or after its command when it runs none. */
  public void setGeneratedName() {
    NpmRunSettings settings = myRunSettings;
    myName = settings.getCommand() == NpmCommand.RUN_SCRIPT && !settings.getScriptNames().isEmpty()
             ? String.join(" ", settings.getScriptNames())
             : settings.getCommand().getCliOption();
  }

  @NotNull
  private static NpmRunConfiguration getTemplateRunConfiguration(@NotNull Project project) {
    RunConfiguration rc = RunManager.getInstance(project).getConfigurationTemplate(NpmConfigurationType.getInstance()).getConfiguration();
    return (NpmRunConfiguration)rc;
  }

  @NotNull
  public static NpmRunSettings getTemplateRunSettings(@NotNull Project project) {
    return getTemplateRunConfiguration(project).getRunSettings();
  }

  public static void setTemplateRunSettings(@NotNull Project project, @NotNull NpmRunSettings runSettings) {
    getTemplateRunConfiguration(project).setRunSettings(runSettings);
  }
}

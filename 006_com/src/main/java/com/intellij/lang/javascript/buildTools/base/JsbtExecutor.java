package com.intellij.lang.javascript.buildTools.base;

import com.intellij.execution.Executor;
import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * Runs a set of tasks of one buildfile: through the project's run configuration of the build tool that matches the task set,
 * or through a new one set up for it.
 */
public class JsbtExecutor {
  private final Project myProject;
  private final JsbtService myService;
  private final JsbtTaskSet myTaskSet;

  public JsbtExecutor(@NotNull Project project, @NotNull JsbtService service, @NotNull JsbtTaskSet taskSet) {
    myProject = project;
    myService = service;
    myTaskSet = taskSet;
  }

  public void run() {
    execute(DefaultRunExecutor.getRunExecutorInstance());
  }

  public void execute(@NotNull Executor executor) {
    RunConfiguration configuration = findOrCreateConfiguration();
    RunnerAndConfigurationSettings settings = () -> configuration;
    ProgramRunnerUtil.executeConfiguration(myProject, settings, executor);
  }

  /** Opens the run configurations of the build tool, its first one selected. */
  public void editSettings() {
    myService.editConfigurations(myProject);
  }

  @NotNull
  private RunConfiguration findOrCreateConfiguration() {
    for (RunConfiguration configuration : RunManager.getInstance(myProject).getConfigurationsList(myService.getConfigurationFactory().getType())) {
      if (myService.isConfigurationMatched(configuration, myTaskSet)) {
        return configuration;
      }
    }
    RunConfiguration configuration = myService.getConfigurationFactory().createTemplateConfiguration(myProject);
    myService.setupRunConfiguration(configuration, myTaskSet);
    return configuration;
  }
}

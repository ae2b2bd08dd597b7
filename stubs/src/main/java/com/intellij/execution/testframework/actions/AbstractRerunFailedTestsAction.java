// Stand-in for the host: the action that runs again the tests that failed in a test console (the stand-in tree holds no tests).
package com.intellij.execution.testframework.actions;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.testframework.AbstractTestProxy;
import com.intellij.execution.testframework.TestFrameworkRunningModel;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

public abstract class AbstractRerunFailedTestsAction extends AnAction {
  private SMTRunnerConsoleProperties myConsoleProperties;
  private TestFrameworkRunningModel myModel;

  protected AbstractRerunFailedTestsAction(@NotNull ExecutionConsole componentContainer) {
  }

  public void init(SMTRunnerConsoleProperties consoleProperties) {
    myConsoleProperties = consoleProperties;
  }

  public TestFrameworkRunningModel getModel() {
    return myModel;
  }

  public void setModel(TestFrameworkRunningModel model) {
    myModel = model;
  }

  /** The failed tests of the model's tree; the stand-in tree records none. */
  protected @NotNull List<AbstractTestProxy> getFailedTests(@NotNull Project project) {
    return Collections.emptyList();
  }

  protected @Nullable MyRunProfile getRunProfile(@NotNull ExecutionEnvironment environment) {
    return null;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
  }

  /** What the rerun runs: the configuration of the first run, with a state made for the failed tests. */
  protected abstract static class MyRunProfile implements RunProfile {
    private final RunConfigurationBase<?> myConfiguration;

    protected MyRunProfile(@NotNull RunConfigurationBase<?> configuration) {
      myConfiguration = configuration;
    }

    public @NotNull RunConfigurationBase<?> getPeer() {
      return myConfiguration;
    }

    @Override
    public abstract @Nullable RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment env);
  }
}

// Stand-in for the host: a console and its process.
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ExecutionConsole;

public class DefaultExecutionResult implements ExecutionResult {
  private final ExecutionConsole myConsole;
  private final ProcessHandler myProcessHandler;

  public DefaultExecutionResult(ExecutionConsole console, ProcessHandler processHandler) {
    myConsole = console;
    myProcessHandler = processHandler;
  }

  private com.intellij.openapi.actionSystem.AnAction[] myRestartActions = new com.intellij.openapi.actionSystem.AnAction[0];

  public void setRestartActions(com.intellij.openapi.actionSystem.AnAction... restartActions) {
    myRestartActions = restartActions;
  }

  public com.intellij.openapi.actionSystem.AnAction[] getRestartActions() {
    return myRestartActions;
  }

  @Override
  public ExecutionConsole getExecutionConsole() {
    return myConsole;
  }

  @Override
  public ProcessHandler getProcessHandler() {
    return myProcessHandler;
  }
}

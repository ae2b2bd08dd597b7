// Stand-in for the host: the execution manager of a project; it runs run profiles, and its topic announces processes
// started from run configurations.
package com.intellij.execution;

import com.intellij.util.messages.Topic;

public class ExecutionManager {
  private final java.util.Map<String, com.intellij.execution.process.ProcessHandler> myRuns = new java.util.concurrent.ConcurrentHashMap<>();

  public static @org.jetbrains.annotations.NotNull ExecutionManager getInstance(@org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project project) {
    return project.getService(ExecutionManager.class);
  }

  public @org.jetbrains.annotations.NotNull com.intellij.execution.ui.RunContentManager getContentManager() {
    return new com.intellij.execution.ui.RunContentManager();
  }

  /**
   * Stops the run of a profile of the same name still going, then runs the environment's profile as a runner does: its
   * state is executed, the process announced on the execution topic and started. A run that cannot start is logged.
   */
  public void restartRunProfile(@org.jetbrains.annotations.NotNull com.intellij.execution.runners.ExecutionEnvironment environment) {
    com.intellij.execution.configurations.RunProfile profile = environment.getRunProfile();
    com.intellij.execution.process.ProcessHandler previous = myRuns.remove(profile.getName());
    if (previous != null && !previous.isProcessTerminated()) previous.destroyProcess();
    Executor executor = environment.getExecutor();
    try {
      com.intellij.execution.configurations.RunProfileState state = profile.getState(executor, environment);
      ExecutionResult result = state == null ? null : state.execute(executor, new com.intellij.execution.runners.ProgramRunner<>() {
      });
      com.intellij.execution.process.ProcessHandler handler = result == null ? null : result.getProcessHandler();
      if (handler == null) return;
      myRuns.put(profile.getName(), handler);
      environment.getProject().getMessageBus().syncPublisher(EXECUTION_TOPIC).processStarted(executor.getId(), environment, handler);
      handler.startNotify();
    }
    catch (ExecutionException e) {
      com.intellij.openapi.diagnostic.Logger.getInstance(ExecutionManager.class).warn(profile.getName() + ": " + e.getMessage());
    }
  }

  public static final Topic<ExecutionListener> EXECUTION_TOPIC = Topic.create("configuration executed", ExecutionListener.class);
}

// Stand-in for the host: the execution manager; its topic announces processes started from run configurations.
package com.intellij.execution;

import com.intellij.util.messages.Topic;

public abstract class ExecutionManager {
  public static @org.jetbrains.annotations.NotNull ExecutionManager getInstance(@org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project project) {
    return new ExecutionManager() {
    };
  }

  public @org.jetbrains.annotations.NotNull com.intellij.execution.ui.RunContentManager getContentManager() {
    return new com.intellij.execution.ui.RunContentManager();
  }

  /** Stops the run of the same profile, if any, and starts this one (the stand-in starts nothing). */
  public void restartRunProfile(@org.jetbrains.annotations.NotNull com.intellij.execution.runners.ExecutionEnvironment environment) {
  }

  public static final Topic<ExecutionListener> EXECUTION_TOPIC = Topic.create("configuration executed", ExecutionListener.class);
}

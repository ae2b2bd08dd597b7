// Stand-in for the host: a modal progress task that runs a sequential task step by step until it is done.
package com.intellij.util;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SequentialModalProgressTask extends Task.Modal {
  private SequentialTask myTask;

  public SequentialModalProgressTask(@Nullable Project project, @NotNull String title, boolean canBeCancelled) {
    super(project, title, canBeCancelled);
  }

  public void setMinIterationTime(long minIterationTime) {
  }

  public void setTask(@NotNull SequentialTask task) {
    myTask = task;
  }

  @Override
  public void run(@NotNull ProgressIndicator indicator) {
    myTask.prepare();
    while (!myTask.isDone() && !myTask.iteration()) {
    }
  }
}

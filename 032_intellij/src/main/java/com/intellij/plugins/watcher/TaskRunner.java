package com.intellij.plugins.watcher;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.plugins.watcher.model.TaskOptions;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Runs the watchers' tasks for a changed file (an application service).
 */
public abstract class TaskRunner {
  public static TaskRunner getInstance() {
    return ApplicationManager.getApplication().getService(TaskRunner.class);
  }

  /** Whether the file is being refreshed after a task wrote it, so its change must not start tasks again. */
  public abstract boolean inRefreshState(@NotNull String fileUrl);

  public abstract void runTasksForFile(DataContext mainDataContext, List<TaskOptions> allOptions);

  /** The problems the watchers' tools reported. */
  public abstract TaskProblemsHolder getProblemsHolder();

  /** Whether tasks are queued, running or waiting for their output files to refresh. */
  public abstract boolean isBusy();
}

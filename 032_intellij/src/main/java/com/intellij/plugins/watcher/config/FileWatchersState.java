/*
 * Value holding each watcher's options with its enabled flag, plus the suppressed watcher names;
 * equality and hash come from both lists, so states with the same entries in the same order are
 * equal.
 */
package com.intellij.plugins.watcher.config;

import com.intellij.openapi.util.Pair;
import com.intellij.plugins.watcher.model.TaskOptions;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The watchers of a project, each with its enabled flag, and the names of the suppressed ones.
 */
public final class FileWatchersState {
  private final List<Pair<TaskOptions, Boolean>> myTasks;
  private final List<String> mySuppressedTaskNames;

  public FileWatchersState(@NotNull List<Pair<TaskOptions, Boolean>> tasks, @NotNull List<String> suppressedTaskNames) {
    // The lists are kept as passed and the getters return them as they are, so a later change to
    // them by a caller shows in this state.
    myTasks = tasks;
    mySuppressedTaskNames = suppressedTaskNames;
  }

  @NotNull
  public List<Pair<TaskOptions, Boolean>> getTasks() {
    return myTasks;
  }

  @NotNull
  public List<String> getSuppressedTaskNames() {
    return mySuppressedTaskNames;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof FileWatchersState state && myTasks.equals(state.myTasks) && mySuppressedTaskNames.equals(state.mySuppressedTaskNames);
  }

  @Override
  public int hashCode() {
    return myTasks.hashCode() * 31 + mySuppressedTaskNames.hashCode();
  }
}

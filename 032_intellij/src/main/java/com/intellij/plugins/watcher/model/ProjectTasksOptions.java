/*
 * Keeps a project's watcher tasks, each paired with an enabled flag, along with the names of
 * suppressed tasks. Every setTasks call, including the one made by setWatchersState, notifies the
 * registered listeners with two flags: whether any task is enabled, and whether any enabled task
 * syncs immediately. Queries walk the current task list, and findTasksForFile checks each enabled
 * task's file scope within this project. setWatchersState sets the suppressed names before the
 * tasks, so the whole state is in place when listeners are notified.
 */
package com.intellij.plugins.watcher.model;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.plugins.watcher.FwTaskConfigurationListener;
import com.intellij.plugins.watcher.config.FileWatchersState;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The file watchers of a project (a project service saved with the project).
 */
public class ProjectTasksOptions extends TasksPersistentComponent {
  private final Project myProject;
  /**
   * A copy-on-write list lets a listener be added while fireConfigurationChanged is looping, since
   * the loop reads a snapshot.
   */
  private final List<FwTaskConfigurationListener> myListeners = new CopyOnWriteArrayList<>();
  /**
   * Volatile because the whole list is replaced, never edited; the getter hands out this same
   * list, not a copy.
   */
  private volatile List<String> mySuppressedTaskNames = new ArrayList<>();

  public ProjectTasksOptions(@NotNull Project project) {
    myProject = project;
  }

  public static ProjectTasksOptions getInstance(@NotNull Project project) {
    return project.getService(ProjectTasksOptions.class);
  }

  @NotNull
  @Override
  public List<String> getSuppressedTaskNames() {
    return mySuppressedTaskNames;
  }

  @Override
  public void setSuppressedTaskNames(@NotNull List<String> suppressedTaskNames) {
    // Copying keeps later changes to the caller's list out of this component.
    mySuppressedTaskNames = new ArrayList<>(suppressedTaskNames);
  }

  @Override
  public void setTasks(List<Pair<TaskOptions, Boolean>> tasks) {
    super.setTasks(tasks);
    // Fires only after super.setTasks, so the flags are computed from the new task list.
    fireConfigurationChanged();
  }

  @NotNull
  public FileWatchersState getWatchersState() {
    // Copies both lists, so the state shares no list with this component.
    return new FileWatchersState(new ArrayList<>(getTasks()), new ArrayList<>(getSuppressedTaskNames()));
  }

  public void setWatchersState(@NotNull FileWatchersState state) {
    setSuppressedTaskNames(state.getSuppressedTaskNames());
    setTasks(state.getTasks());
  }

  public void addTaskConfigurationListener(@NotNull FwTaskConfigurationListener listener) {
    myListeners.add(listener);
  }

  public boolean hasEnabledTasks() {
    for (Pair<TaskOptions, Boolean> task : getTasks()) {
      // A null flag fails Boolean.TRUE.equals and counts as disabled.
      if (Boolean.TRUE.equals(task.getSecond())) return true;
    }
    return false;
  }

  public boolean hasEnabledTasksWithImmediateSync() {
    for (Pair<TaskOptions, Boolean> task : getTasks()) {
      if (Boolean.TRUE.equals(task.getSecond()) && task.getFirst().isImmediateSync()) return true;
    }
    return false;
  }

  /** Whether the project holds this task (equal settings), enabled or not. */
  public boolean containsTask(@NotNull TaskOptions options) {
    for (Pair<TaskOptions, Boolean> task : getTasks()) {
      if (options.equals(task.getFirst())) return true;
    }
    return false;
  }

  /** The enabled tasks whose scope and file type take the file, in their saved order. */
  @NotNull
  public List<TaskOptions> findTasksForFile(@NotNull VirtualFile file) {
    List<TaskOptions> result = new ArrayList<>();
    for (Pair<TaskOptions, Boolean> task : getTasks()) {
      if (Boolean.TRUE.equals(task.getSecond()) && task.getFirst().getFileScope(myProject).contains(file)) {
        result.add(task.getFirst());
      }
    }
    return result;
  }

  private void fireConfigurationChanged() {
    // Both flags are computed once, so every listener receives the same values.
    boolean hasEnabledTasks = hasEnabledTasks();
    boolean hasEnabledTasksWithImmediateSync = hasEnabledTasksWithImmediateSync();
    for (FwTaskConfigurationListener listener : myListeners) {
      listener.taskConfigurationChanged(hasEnabledTasks, hasEnabledTasksWithImmediateSync);
    }
  }
}

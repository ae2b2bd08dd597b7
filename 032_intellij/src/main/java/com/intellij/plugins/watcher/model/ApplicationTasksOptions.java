package com.intellij.plugins.watcher.model;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Pair;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The file watchers saved for the IDE (an application service): every watcher a project saved, to
 * be offered to other projects.
 */
public class ApplicationTasksOptions extends TasksPersistentComponent {
  public static ApplicationTasksOptions getInstance() {
    return ApplicationManager.getApplication().getService(ApplicationTasksOptions.class);
  }

  @NotNull
  @Override
  public List<String> getSuppressedTaskNames() {
    return Collections.emptyList();
  }

  @Override
  public void setSuppressedTaskNames(@NotNull List<String> suppressedTaskNames) {
  }

  /** Puts each task in place of the saved one with the same name (case-insensitive), or adds it. */
  public void addOrUpdate(@NotNull List<Pair<TaskOptions, Boolean>> tasks) {
    List<Pair<TaskOptions, Boolean>> newTasks = new ArrayList<>(getTasks());
    for (Pair<TaskOptions, Boolean> task : tasks) {
      String name = task.getFirst().getName();
      boolean replaced = false;
      for (int i = 0; i < newTasks.size(); i++) {
        if (name != null && name.equalsIgnoreCase(newTasks.get(i).getFirst().getName())) {
          newTasks.set(i, task);
          replaced = true;
        }
      }
      if (!replaced) newTasks.add(task);
    }
    setTasks(newTasks);
  }
}

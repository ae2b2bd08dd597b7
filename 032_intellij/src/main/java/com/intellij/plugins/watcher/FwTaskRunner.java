/*
 * Finds the tasks configured for a changed file and runs them through TaskRunner. It rejects
 * invalid files, default, uninitialized or disposed projects, and files in refresh state. Tasks
 * are looked up inside a read action, and while indexes are building the run is deferred until
 * smart mode.
 */
package com.intellij.plugins.watcher;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.plugins.watcher.model.ProjectTasksOptions;
import com.intellij.plugins.watcher.model.TaskOptions;
import com.intellij.plugins.watcher.util.TaskUtils;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FwTaskRunner {
  private static final Logger LOG = Logger.getInstance(FwTaskRunner.class);

  public static boolean tryFindTasksAndRun(@NotNull final Project project, @NotNull final VirtualFile file) {
    if (!file.isValid()) {
      LOG.debug("Invalid file " + file.getUrl());
      return false;
    }

    if (project.isDefault() || !project.isInitialized() || project.isDisposed()) {
      return false;
    }

    if (TaskRunner.getInstance().inRefreshState(file.getUrl())) {
      return false;
    }

    final List<TaskOptions> options = ApplicationManager.getApplication().runReadAction(new Computable<List<TaskOptions>>() {
      @Override
      public List<TaskOptions> compute() {
        // The project can be disposed between the earlier check and this read action; the empty
        // list then makes the method return false.
        if (project.isDisposed()) {
          return Collections.emptyList();
        }
        return ProjectTasksOptions.getInstance(project).findTasksForFile(file);
      }
    });

    if (options.isEmpty()) {
      return false;
    }

    // The data context is built now, before any deferral, so a deferred run uses the context from
    // the time of the change.
    final DataContext dataContext = TaskUtils.getContext(project, file);
    Runnable runTasks = new Runnable() {
      @Override
      public void run() {
        TaskRunner.getInstance().runTasksForFile(dataContext, options);
      }
    };

    if (DumbService.isDumb(project)) {
      DumbService.getInstance(project).runWhenSmart(runTasks);
    }
    else {
      runTasks.run();
    }

    // Also returns true when the run was only deferred to smart mode, not just when the tasks ran
    // immediately.
    return true;
  }
}

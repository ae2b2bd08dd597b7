/*
 * On project startup, creates one change tracker and keeps it in step with the task configuration.
 * VFS tracking follows whether any task is enabled, and unsaved-document tracking follows whether
 * any enabled task uses immediate sync. DumbAware lets this run while indexing is still in
 * progress.
 */
package com.intellij.plugins.watcher;

import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.plugins.watcher.model.ProjectTasksOptions;
import com.intellij.util.ui.UIUtil;

import org.jetbrains.annotations.NotNull;

public class FwStartupActivity implements StartupActivity, DumbAware {
  @Override
  public void runActivity(@NotNull Project project) {
    final ProjectTasksOptions tasksOptions = ProjectTasksOptions.getInstance(project);
    final FwProjectChangeTracker tracker = new FwProjectChangeTracker(project);
    tasksOptions.addTaskConfigurationListener(new FwTaskConfigurationListener() {
      @Override
      public void taskConfigurationChanged(boolean hasEnabledTasks, boolean hasEnabledTasksWithImmediateSync) {
        if (hasEnabledTasks) {
          tracker.startTrackingVfsChanges();
        } else {
          tracker.stopTrackingVfsChanges();
        }

        if (hasEnabledTasksWithImmediateSync) {
          tracker.startTrackingUnsavedDocuments();
        } else {
          tracker.stopTrackingUnsavedDocuments();
        }
      }
    });

    if (tasksOptions.hasEnabledTasks()) {
      // The tracker's start methods assert the dispatch thread, so the initial start moves there;
      // if tracking is already running, the start is logged and ignored.
      UIUtil.invokeLaterIfNeeded(new Runnable() {
        @Override
        public void run() {
          tracker.startTrackingVfsChanges();
          if (tasksOptions.hasEnabledTasksWithImmediateSync()) {
            tracker.startTrackingUnsavedDocuments();
          }
        }
      });
    }
  }
}

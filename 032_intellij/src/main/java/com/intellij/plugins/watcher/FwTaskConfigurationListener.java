package com.intellij.plugins.watcher;

/**
 * Told when the watchers of a project change: whether any is enabled, and whether any enabled one
 * runs on every change (immediate sync) rather than on save.
 */
public interface FwTaskConfigurationListener {
  void taskConfigurationChanged(boolean hasEnabledTasks, boolean hasEnabledTasksWithImmediateSync);
}

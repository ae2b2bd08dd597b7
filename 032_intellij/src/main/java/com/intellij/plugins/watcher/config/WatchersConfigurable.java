/*
 * Project settings page for file watchers. It lazily creates a WatchersPanel and compares, saves
 * or reloads its state against the FileWatchersState stored in ProjectTasksOptions. Before the
 * panel exists, isModified reports false, and apply and reset do nothing.
 */
package com.intellij.plugins.watcher.config;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.plugins.watcher.BackgroundTaskBundle;
import com.intellij.plugins.watcher.config.ui.WatchersPanel;
import com.intellij.plugins.watcher.model.ApplicationTasksOptions;
import com.intellij.plugins.watcher.model.ProjectTasksOptions;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WatchersConfigurable implements SearchableConfigurable, Configurable.NoScroll {

  private final Project myProject;
  private WatchersPanel myPanel;

  public WatchersConfigurable(@NotNull Project project) {
    myProject = project;
  }

  @Override
  public String getDisplayName() {
    return BackgroundTaskBundle.message("settings.name");
  }

  @NotNull
  @Override
  public String getId() {
    return "watcher.settings";
  }

  @Nullable
  @Override
  public Runnable enableSearch(String option) {
    return null;
  }

  @Override
  public String getHelpTopic() {
    return "settings.project.settings.file.watchers";
  }

  @Nullable
  @Override
  public JComponent createComponent() {
    // Reuses the panel across calls, so the component and its unsaved edits persist until
    // disposeUIResources clears it.
    if (myPanel == null) {
      myPanel = new WatchersPanel(myProject);
    }
    return myPanel.getComponent();
  }

  /**
   * Calls createComponent so the returned panel is never null.
   */
  public WatchersPanel getPanel() {
    createComponent();
    return myPanel;
  }

  @Override
  public boolean isModified() {
    if (myPanel != null) {
      FileWatchersState state = myPanel.getState();
      FileWatchersState savedState = ProjectTasksOptions.getInstance(myProject).getWatchersState();
      // Relies on FileWatchersState.equals, so any difference between the panel state and the
      // saved state counts as a modification.
      return !state.equals(savedState);
    }
    return false;
  }

  @Override
  public void apply() throws ConfigurationException {
    if (myPanel != null) {
      FileWatchersState state = myPanel.getState();
      ProjectTasksOptions.getInstance(myProject).setWatchersState(state);
      // Also records the project's tasks in the application-level options after saving the project
      // state.
      ApplicationTasksOptions.getInstance().addOrUpdate(state.getTasks());
    }
  }

  @Override
  public void reset() {
    if (myPanel != null) {
      FileWatchersState savedState = ProjectTasksOptions.getInstance(myProject).getWatchersState();
      myPanel.reset(savedState);
    }
  }

  @Override
  public void disposeUIResources() {
    // Drops the panel, so the next createComponent builds a fresh one from the project.
    myPanel = null;
  }
}

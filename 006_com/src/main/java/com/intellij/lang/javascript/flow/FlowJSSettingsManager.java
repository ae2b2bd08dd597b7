package com.intellij.lang.javascript.flow;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/** The project's Flow settings as the user set them (the executable path and the flags); the defaults until set. */
public class FlowJSSettingsManager {
  private volatile FlowJSSettings myRawSettings = FlowJSSettings.DEFAULT;

  @NotNull
  public static FlowJSSettingsManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, FlowJSSettingsManager.class);
  }

  public static boolean isAutoSaveEnabled(@NotNull Project project) {
    return getInstance(project).getRawSettings().isAutoSaveEnabled();
  }

  @NotNull
  public FlowJSSettings getRawSettings() {
    return myRawSettings;
  }

  public void setRawSettings(@NotNull FlowJSSettings settings) {
    myRawSettings = settings;
  }
}

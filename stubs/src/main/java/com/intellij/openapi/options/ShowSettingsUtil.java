// Stand-in for the host: shows settings dialogs (none is shown here: the user cancels), an application service.
package com.intellij.openapi.options;

import com.intellij.openapi.project.Project;

public class ShowSettingsUtil {

  /** The name of the settings menu item: "Preferences" on macOS, else "Settings". */
  public static @org.jetbrains.annotations.NotNull String getSettingsMenuName() {
    return com.intellij.openapi.util.SystemInfo.isMac ? "Preferences" : "Settings";
  }

  public static ShowSettingsUtil getInstance() {
    return com.intellij.openapi.application.ApplicationManager.getApplication().getService(ShowSettingsUtil.class);
  }

  /** Opens the settings dialog on the page of that class (nothing is shown here). */
  public <T extends Configurable> void showSettingsDialog(Project project, Class<T> configurableClass) {
  }

  public boolean editConfigurable(Project project, Configurable configurable) {
    return false;
  }

  public boolean editConfigurable(Project project, Configurable configurable, Runnable advancedInitialization) {
    return false;
  }
}

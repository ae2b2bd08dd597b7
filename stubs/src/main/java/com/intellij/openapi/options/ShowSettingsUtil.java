// Stand-in for the host: shows settings dialogs (none is shown here: the user cancels).
package com.intellij.openapi.options;

import com.intellij.openapi.project.Project;

public class ShowSettingsUtil {
  private static final ShowSettingsUtil INSTANCE = new ShowSettingsUtil();

  public static ShowSettingsUtil getInstance() {
    return INSTANCE;
  }

  public boolean editConfigurable(Project project, Configurable configurable) {
    return false;
  }

  public boolean editConfigurable(Project project, Configurable configurable, Runnable advancedInitialization) {
    return false;
  }
}

// Stand-in for the host: work run once a project is open (extension point postStartupActivity).
package com.intellij.openapi.startup;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public interface StartupActivity {
  ExtensionPointName<StartupActivity> POST_STARTUP_ACTIVITY = ExtensionPointName.create("com.intellij.postStartupActivity");

  void runActivity(@NotNull Project project);

  /** A startup activity that may run while indexes are being built. */
  interface DumbAware extends StartupActivity, com.intellij.openapi.project.DumbAware {
  }

  /** A startup activity run in the background, off the UI thread. */
  interface Background extends StartupActivity {
  }
}

/*
 * Runs once per project when it opens and copies whether the current project view pane is the
 * Rails pane into a registry flag. It then marks the project as checked so later openings skip the
 * copy. It is skipped in unit test mode and for disposed projects.
 */
package org.jetbrains.plugins.ruby.rails.projectView_old.v2;

import com.intellij.ide.projectView.ProjectView;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.registry.Registry;

import org.jetbrains.annotations.NotNull;

@Deprecated
public final class RailsProjectViewEnabler implements StartupActivity {
  /**
   * Per-project property; once stored as true, runActivity returns early.
   */
  private static final String CHECKED_KEY = "ruby.rails.projectView.checked";

  @Override
  public void runActivity(@NotNull Project project) {
    if (ApplicationManager.getApplication().isUnitTestMode() || project.isDisposed() || hasCheckedProjectViewState(project)) {
      return;
    }

    boolean enabled = ProjectView.getInstance(project).getCurrentProjectViewPane() instanceof RailsProjectViewPane;
    // Registry values are application-wide, so the flag reflects whichever project ran this check
    // last.
    Registry.get("ruby.rails.projectView.enabled").setValue(enabled);
    PropertiesComponent.getInstance(project).setValue(CHECKED_KEY, true);
  }

  public static boolean hasCheckedProjectViewState(@NotNull Project project) {
    // Reads false until runActivity has stored the key for this project.
    return PropertiesComponent.getInstance(project).getBoolean(CHECKED_KEY, false);
  }
}

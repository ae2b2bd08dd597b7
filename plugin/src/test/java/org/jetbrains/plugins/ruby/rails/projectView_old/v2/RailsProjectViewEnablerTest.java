/*
 * Tests the post-startup activity that sets the Rails project-view registry flag from the pane
 * that is current at startup, once per project. The project's services all answer null, so no
 * Rails pane is current; the first run turns the flag off and records the check. A second run then
 * leaves a re-enabled flag alone.
 */
package org.jetbrains.plugins.ruby.rails.projectView_old.v2;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.registry.Registry;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RailsProjectViewEnablerTest {
  @Test
  void theFlagIsSetFromTheCurrentPaneOnlyOnce() {
    // The activity is looked up among the registered post-startup activities, so registration is
    // part of what is tested.
    StartupActivity activity = StartupActivity.POST_STARTUP_ACTIVITY.findExtensionOrFail(RailsProjectViewEnabler.class);
    // With no services at all, the project has no current project-view pane.
    Project project = new Project() {
      @Override
      public <T> T getService(@NotNull Class<T> serviceClass) {
        return null;
      }
    };
    Registry.get("ruby.rails.projectView.enabled").setValue(true);
    assertFalse(RailsProjectViewEnabler.hasCheckedProjectViewState(project));

    activity.runActivity(project);
    // no Rails pane is current, so the flag goes off, and the check is recorded
    assertFalse(Registry.is("ruby.rails.projectView.enabled"));
    assertTrue(RailsProjectViewEnabler.hasCheckedProjectViewState(project));

    // The flag is turned back on so the second run can show whether it is touched again; the
    // recorded check makes that run skip it.
    Registry.get("ruby.rails.projectView.enabled").setValue(true);
    activity.runActivity(project);
    assertTrue(Registry.is("ruby.rails.projectView.enabled"), "a later start leaves the flag alone");
  }
}

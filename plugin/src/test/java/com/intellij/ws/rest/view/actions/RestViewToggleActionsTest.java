/*
 * Checks that the REST view's toggle actions store their flags in the state of the project's
 * RSProjectComponent. The toggles are the show-all switch, the resources-view switch and the
 * per-method GET, PUT, POST and DELETE filters. Every action is built on one
 * RSViewFinderRecursivePanel and driven with one event that carries the default project.
 * settings() fetches the component state on each call, so every assertion reads the current flags.
 */
package com.intellij.ws.rest.view.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.ws.rest.RSProjectComponent;
import com.intellij.ws.rest.view.RSViewFinderRecursivePanel;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class RestViewToggleActionsTest {
  private final Project project = ProjectManager.getInstance().getDefaultProject();
  private final RSViewFinderRecursivePanel panel = new RSViewFinderRecursivePanel(project);
  /**
   * The event's data map holds the default project under the key "project".
   */
  private final AnActionEvent event = new AnActionEvent(Map.of("project", project));

  private RSProjectComponent.Settings settings() {
    return RSProjectComponent.getInstance(project).getState();
  }

  @Test
  void clickingAToggleStoresItsFlagInTheProjectSettings() {
    ShowAllResourcesAction showAll = new ShowAllResourcesAction(panel);
    // The flag's starting value is not fixed, so it is read first, and the test checks only that
    // one click inverts it.
    boolean before = showAll.isSelected(event);
    showAll.actionPerformed(event);
    assertEquals(!before, settings().myShowAllResources);
    assertEquals(!before, showAll.isSelected(event));

    ShowResourcesAction resources = new ShowResourcesAction(panel);
    resources.setSelected(event, true);
    assertTrue(settings().myShowResourcesView);
    resources.setSelected(event, false);
    assertFalse(settings().myShowResourcesView);
  }

  @Test
  void eachMethodToggleWritesOnlyItsOwnFlagAndShowsItsAnnotation() {
    // All four method flags are cleared first, so each later check sees only the flags set since.
    settings().myShowGetResources = false;
    settings().myShowPutResources = false;
    settings().myShowPostResources = false;
    settings().myShowDeleteResources = false;

    CheckResourceTypeAction.Post post = new CheckResourceTypeAction.Post(panel);
    post.setSelected(event, true);
    assertTrue(settings().myShowPostResources);
    // Selecting Post leaves the other three method flags false.
    assertFalse(settings().myShowGetResources || settings().myShowPutResources || settings().myShowDeleteResources);

    new CheckResourceTypeAction.Delete(panel).setSelected(event, true);
    assertTrue(settings().myShowDeleteResources);
    assertFalse(settings().myShowGetResources || settings().myShowPutResources);

    // update puts the action's annotation text into the event's presentation. The same event is
    // reused, so Get's update overwrites "@POST".
    post.update(event);
    assertEquals("@POST", event.getPresentation().getText());
    new CheckResourceTypeAction.Get(panel).update(event);
    assertEquals("@GET", event.getPresentation().getText());
  }
}

/*
 * Tests the action registered under the id RunGulpTaskAction by calling its update and
 * actionPerformed methods with events whose data map carries a project and a selected file. The
 * project is an anonymous Project that takes its services from the plugin descriptor registry at
 * project level, so the GulpfileManager the action fills belongs to that object. Files are
 * VirtualFile objects that only know a name and a path.
 */
package com.intellij.lang.javascript.buildTools.gulp.actions;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.javascript.buildTools.gulp.GulpfileManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The registered "Run Gulp Task" action: when it is offered, and the gulpfile it registers before showing the task popup. */
class NodeRunGulpTaskActionTest {
  private final AnAction action = ActionManager.getInstance().getAction("RunGulpTaskAction");
  /**
   * JUnit creates a new test instance for each test method by default, so each test starts with
   * its own project and no registered gulpfile.
   */
  private final Project project = new Project() {
    @Override
    public <T> T getService(@NotNull Class<T> serviceClass) {
      return PluginDescriptorRegistry.getInstance().getService(this, serviceClass, "project");
    }
  };
  private final VirtualFile gulpfile = file("/app/gulpfile.js");
  private final VirtualFile readme = file("/app/README.md");

  @Test
  void itIsOfferedInARealProjectWithAGulpfileAtHandOnly() {
    // The default project never gets the action, even with a gulpfile selected.
    assertFalse(update(ProjectManager.getInstance().getDefaultProject(), gulpfile));
    // No gulpfile registered, none selected and none in the (empty) content roots.
    assertFalse(update(project, readme));
    assertTrue(update(project, gulpfile));
  }

  @Test
  void runningItRegistersTheSelectedGulpfileWhenNoneIsRegistered() {
    action.actionPerformed(event(project, gulpfile));
    assertEquals(List.of(gulpfile), GulpfileManager.getInstance(project).getBuildfiles());
    // Once a gulpfile is registered, the action is offered whatever is selected, and runs add no other one.
    assertTrue(update(project, readme));
    // A different gulpfile selected on a second run still leaves only /app/gulpfile.js registered.
    action.actionPerformed(event(project, file("/lib/gulpfile.ts")));
    assertEquals(List.of(gulpfile), GulpfileManager.getInstance(project).getBuildfiles());
  }

  private boolean update(Project project, VirtualFile selected) {
    AnActionEvent event = event(project, selected);
    action.update(event);
    // The answer is the visibility of the presentation that update sets.
    return event.getPresentation().isVisible();
  }

  private static AnActionEvent event(Project project, VirtualFile selected) {
    Map<String, Object> data = new HashMap<>();
    data.put("project", project);
    data.put("virtualFile", selected);
    // Built from a plain map keyed by data ids, so only the project and the selected file are
    // available to the action.
    return new AnActionEvent(data);
  }

  private static VirtualFile file(String path) {
    return new VirtualFile() {
      @Override
      public String getName() {
        // The name is what follows the last '/', e.g. "/app/gulpfile.js" gives "gulpfile.js"; a
        // path with no '/' gives lastIndexOf -1, so the whole path is the name.
        return path.substring(path.lastIndexOf('/') + 1);
      }

      @Override
      public String getPath() {
        return path;
      }
    };
  }
}

package com.intellij.javascript.nodejs;

import com.intellij.lang.javascript.buildTools.gulp.GulpInvalidSetting;
import com.intellij.lang.javascript.buildTools.gulp.GulpTaskFetchException;
import com.intellij.lang.javascript.buildTools.gulp.GulpTaskListFetchUtil;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpNonSharedSettingsManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Build tools: the gulp task tree read from the output of `gulp --tasks`, and the settings check before gulp is run; remote
 * interpreters: without a registered manager, callers are told to install the plugin that brings one.
 */
class NodeJsbtTest {

  @Test
  void theTaskTreePrintedByGulpBecomesTasksWithTheirDependencies() {
    String output = """
      [10:15:30] Using gulpfile ~/app/gulpfile.js
      [10:15:30] Tasks for ~/app/gulpfile.js
      [10:15:30] ├── clean
      [10:15:30] ├─┬ build
      [10:15:30] │ ├── clean
      [10:15:30] │ └── scripts
      [10:15:30] └── default
      """;
    LinkedHashMap<String, List<String>> tasks = GulpTaskListFetchUtil.parseTasksOutput(output);
    assertEquals(List.of("clean", "build", "default"), List.copyOf(tasks.keySet()));
    assertEquals(List.of("clean", "scripts"), tasks.get("build"));
    assertEquals(List.of(), tasks.get("default"));
  }

  @Test
  void aLineOutsideTheTreeEndsATaskAndARepeatedTaskKeepsItsFirstPlace() {
    // Lines without the time prefix are read too; a line that is neither a task nor a child closes the task above it,
    // so deeper children (gulp 4's series) are not taken for dependencies.
    Map<String, List<String>> tasks = GulpTaskListFetchUtil.parseTasksOutput(String.join("\n",
      "├─┬ build",
      "│ └─┬ <series>",
      "│   ├── clean",
      "├── lint",
      "└─┬ build",
      "  └── lint"));
    assertEquals(List.of("build", "lint"), List.copyOf(tasks.keySet()));
    assertEquals(List.of("lint"), tasks.get("build"));
    assertEquals(Map.of(), GulpTaskListFetchUtil.parseTasksOutput("[10:15:30] No gulpfile found\n"));
  }

  @Test
  void gulpIsNotRunWhileTheInterpreterOrTheGulpPackageIsInvalid() {
    Project project = ProjectManager.getInstance().getDefaultProject();
    GulpNonSharedSettingsManager settings = GulpNonSharedSettingsManager.getInstance(project);
    // A relative interpreter path is not accepted; a blank gulp package is looked for and, not found, reported.
    settings.set("bin/node", "");
    VirtualFile gulpfile = new VirtualFile() {
      @Override
      public String getName() {
        return "gulpfile.js";
      }

      @Override
      public String getPath() {
        return "/nonexistent/app/gulpfile.js";
      }
    };
    GulpTaskFetchException e = assertThrows(GulpTaskFetchException.class, () -> GulpTaskListFetchUtil.listTasks(project, gulpfile));
    assertTrue(e.hasInvalidSettings());
    assertNull(e.getFetchFail());
    assertEquals(List.of("Please specify node interpreter correctly", "Please specify gulp package"),
                 e.getInvalidSettings().stream().map(GulpInvalidSetting::getErrorMessage).toList());
    assertEquals("bin/node", e.getInvalidSettings().get(0).getValue());
  }

  @Test
  void withoutARegisteredRemoteInterpreterManagerThereIsNoneAndTheUserIsPointedToThePlugins() {
    assertNull(NodeJSRemoteInterpreterManager.getInstance());
    assertNull(NodeJSRemoteInterpreterManager.getInstanceOrPrompt("Remote Interpreter"));
    String message = NodeJSRemoteInterpreterManager.noRemoteNodeInterpreterPluginMessage();
    assertTrue(message.contains(com.intellij.openapi.options.ShowSettingsUtil.getSettingsMenuName() + " | Plugins"), message);
  }
}

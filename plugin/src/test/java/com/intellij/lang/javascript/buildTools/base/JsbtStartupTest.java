/*
 * Lays out a web module on disk whose package.json, gulpfile and Gruntfile each name tasks. Local
 * gulp and grunt-cli packages are added whose bin scripts print fixed task listings instead of
 * running the tools. The project is opened, and the JsbtStartupActivity registered under the
 * postStartupActivity extension point is run on it. Each of the three build tool services is then
 * polled until its file manager has found a buildfile. That buildfile's structure must list
 * exactly the expected task names.
 */
package com.intellij.lang.javascript.buildTools.base;

import com.intellij.lang.javascript.buildTools.grunt.GruntService;
import com.intellij.lang.javascript.buildTools.gulp.GulpService;
import com.intellij.lang.javascript.buildTools.npm.NpmScriptsService;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.vfs.VirtualFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** On opening a web module's project, the registered startup activity finds its buildfiles, whose tasks are then listed. */
class JsbtStartupTest {
  /** A package in node_modules whose bin script, run by Node, prints the text. */
  private static void printingPackage(Path project, String name, String bin, String text) throws Exception {
    Path pkg = Files.createDirectories(project.resolve("node_modules").resolve(name));
    Files.writeString(pkg.resolve("package.json"), "{\"name\": \"" + name + "\", \"version\": \"1.0.0\"}");
    // The text is inserted into JavaScript as it stands, so callers pass it as a quoted string
    // literal.
    Files.writeString(Files.createDirectories(pkg.resolve("bin")).resolve(bin), "process.stdout.write(" + text + ");\n");
  }

  @Test
  void openingAWebModulesProjectListsItsNpmScriptsGulpTasksAndGruntTasks(@TempDir Path dir) throws Exception {
    Path app = Files.createDirectories(dir.resolve("app"));
    // The module file declares type WEB_MODULE with an empty root manager component.
    Files.writeString(app.resolve("app.iml"), "<module type=\"WEB_MODULE\" version=\"4\"><component name=\"NewModuleRootManager\"/></module>");
    Files.writeString(app.resolve("package.json"), "{\"name\": \"app\", \"scripts\": {\"start\": \"node .\", \"test\": \"jest\"}, " +
                                                   "\"devDependencies\": {\"gulp\": \"^4.0.2\", \"grunt-cli\": \"^1.4.3\"}}");
    Files.writeString(app.resolve("gulpfile.js"), "gulp.task('styles', () => {});\n");
    Files.writeString(app.resolve("Gruntfile.js"), "module.exports = function(grunt) {};\n");
    // A gulp task tree with the single task styles under the gulpfile's heading.
    printingPackage(app, "gulp", "gulp.js", "'[10:15:30] Tasks for ~/app/gulpfile.js\\n[10:15:30] └── styles\\n'");
    // A grunt help text whose Available tasks section holds one task, uglify.
    printingPackage(app, "grunt-cli", "grunt", "'Available tasks\\n  uglify  Minify files. *\\n\\nTasks run in the order specified.\\n'");

    Project project = ProjectManager.getInstance().openProject(app);
    // Fails if the activity is not registered, and otherwise runs it directly on the opened
    // project.
    ExtensionPointName.<StartupActivity>create("com.intellij.postStartupActivity").findExtensionOrFail(JsbtStartupActivity.class).runActivity(project);

    Map<Class<? extends JsbtService>, List<String>> expected =
      Map.of(NpmScriptsService.class, List.of("start", "test"), GulpService.class, List.of("styles"), GruntService.class, List.of("uglify"));
    for (Map.Entry<Class<? extends JsbtService>, List<String>> entry : expected.entrySet()) {
      JsbtService service = JsbtService.EP_NAME.findExtension(entry.getKey());
      JsbtFileManager files = service.getFileManager(project);
      // Buildfiles may be found after runActivity returns, so each service is polled every 100 ms
      // for up to 20 seconds; past the deadline, the assertions below report the failure.
      long deadline = System.currentTimeMillis() + 20_000;
      while (!files.hasBuildfiles() && System.currentTimeMillis() < deadline) Thread.sleep(100);
      List<VirtualFile> buildfiles = files.getBuildfiles();
      // The message names the service class, showing which tool did not find exactly one
      // buildfile.
      assertEquals(1, buildfiles.size(), entry.getKey().getSimpleName());
      assertEquals(entry.getValue(), service.fetchBuildfileStructure(project, buildfiles.get(0)).getTaskNames());
    }
  }
}

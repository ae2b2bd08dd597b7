/*
 * Tests the gulp build tool service found among the registered JsbtService extensions, against a
 * temporary directory that holds app/gulpfile.js and an empty node_modules/gulp/bin. For the fetch
 * tests, useNodePrinting installs a shell script as the node interpreter in the project's
 * non-shared gulp settings, so fetching a structure runs that script and parses its canned output.
 * The run configuration tests build GulpfileStructure, JsbtTaskSet and GulpRunSettings objects
 * directly and call the service without fetching anything. onDisk wraps real paths as VirtualFile
 * objects, and the directory check of those objects asks the disk, which the gulpfile-name test
 * relies on.
 */
package com.intellij.lang.javascript.buildTools.gulp;

import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.lang.javascript.buildTools.base.JsbtService;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskSet;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpConfigurationType;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpNonSharedSettingsManager;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpRunConfiguration;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpRunSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The registered gulp build tool service: the task list of a gulpfile read from what `gulp --tasks` prints, the run
 * configurations it sets up for a task set and recognizes again, and which files it takes for gulpfiles.
 */
class NodeBuildTest {
  /**
   * Every test works on the default project: useNodePrinting changes its gulp settings, and the
   * run configurations are templates created for it.
   */
  private final Project project = ProjectManager.getInstance().getDefaultProject();
  /**
   * Looked up by class among the registered build tool services; the result is null when no such
   * service is registered, which the first test asserts before using it.
   */
  private final GulpService service = JsbtService.EP_NAME.findExtension(GulpService.class);
  private Path dir;
  private VirtualFile gulpfile;

  @BeforeEach
  void layOutNodeGulpAndAGulpfile(@TempDir Path dir) throws IOException {
    this.dir = dir;
    Path gulpfilePath = Files.createDirectories(dir.resolve("app")).resolve("gulpfile.js");
    Files.writeString(gulpfilePath, "gulp.task('build', ['clean']);\n");
    gulpfile = onDisk(gulpfilePath);
    // Only the directory is created; gulp.js itself never exists, because the node script compares
    // its path as text and never runs it.
    Files.createDirectories(dir.resolve("node_modules/gulp/bin"));
  }

  /** A stand-in node that prints the given output when run as `node <gulp>/bin/gulp.js --no-color --gulpfile <f> --tasks`. */
  private void useNodePrinting(String output, int exitCode) throws IOException {
    Path node = Files.createDirectories(dir.resolve("bin")).resolve("node");
    String gulpJs = dir.resolve("node_modules/gulp/bin/gulp.js").toString();
    // The script joins its first five arguments with spaces and compares them with the expected
    // command line, exiting with 7 on any difference, so a wrong invocation shows up as a fetch
    // failure rather than as the listing. The quoted heredoc delimiter prints the output with no
    // shell expansion, and output must end with a newline so OUT lands on its own line; both texts
    // passed here do.
    Files.writeString(node, "#!/bin/sh\n" +
                            "[ \"$1 $2 $3 $4 $5\" = \"" + gulpJs + " --no-color --gulpfile " + gulpfile.getPath() + " --tasks\" ] || exit 7\n" +
                            "cat <<'OUT'\n" + output + "OUT\n" +
                            "exit " + exitCode + "\n");
    // The script must be executable to be run as node; setting POSIX permissions throws
    // UnsupportedOperationException on a file system without a POSIX attribute view.
    Files.setPosixFilePermissions(node, PosixFilePermissions.fromString("rwxr-xr-x"));
    // The gulp package path given here is the directory whose bin/gulp.js the script expects as
    // its first argument.
    GulpNonSharedSettingsManager.getInstance(project).set(node.toString(), dir.resolve("node_modules/gulp").toString());
  }

  @Test
  void theServiceListsTheTasksGulpPrintsForAGulpfile() throws Exception {
    assertNotNull(service);
    // Each top-level task is a "├──" or "└──" line; "├─┬ build" opens a task with children, and
    // the indented "│ └── clean" line under it is build's dependency, not a fourth task.
    useNodePrinting("""
      [10:15:30] Using gulpfile ~/app/gulpfile.js
      [10:15:30] Tasks for ~/app/gulpfile.js
      [10:15:30] ├── clean
      [10:15:30] ├─┬ build
      [10:15:30] │ └── clean
      [10:15:30] └── default
      """, 0);
    // The cast reaches the gulp-specific task list; the timestamps and the "Using"/"Tasks for"
    // lines of the output yield no task.
    GulpfileStructure structure = (GulpfileStructure)service.fetchBuildfileStructure(project, gulpfile);
    assertSame(gulpfile, structure.getBuildfile());
    // Top-level names come back in printed order, and the nested clean is not counted a second
    // time.
    assertEquals(List.of("clean", "build", "default"), structure.getTaskNames());
    // Index 1 is build, whose one nested line gives its dependency list.
    assertEquals(List.of("clean"), structure.getTasks().get(1).getDependencyNames());
  }

  @Test
  void aGulpThatFailsIsReportedWithItsExitCodeAndItsOutput() throws Exception {
    useNodePrinting("[10:15:30] No gulpfile found\n", 1);
    GulpTaskFetchException e = assertThrows(GulpTaskFetchException.class, () -> service.fetchBuildfileStructure(project, gulpfile));
    // The process ran and failed, so the failure is not put down to the node or gulp settings.
    assertFalse(e.hasInvalidSettings());
    GulpTaskListFetchFail fail = e.getFetchFail();
    assertNotNull(fail);
    assertEquals("external process finished with error exit code 1", fail.getMessage());
    // The process's stdout is kept verbatim, timestamp and trailing newline included.
    assertEquals("[10:15:30] No gulpfile found\n", fail.getProcessOutput().getStdout());
  }

  @Test
  void aConfigurationSetUpForATaskSetIsNamedAfterItsTasksAndMatchesThemInAnyOrderForThatGulpfileOnly() throws IOException {
    // Built without fetching, the structure carries the gulpfile but no tasks reported by gulp.
    GulpfileStructure structure = new GulpfileStructure(gulpfile);
    GulpRunConfiguration configuration = (GulpRunConfiguration)GulpConfigurationType.getInstance().createTemplateConfiguration(project);
    // Arguments and node options are set first so the test can show that setup leaves them in
    // place.
    configuration.setRunSettings(new GulpRunSettings.Builder().setArguments("--production").setNodeOptions("--inspect").build());

    service.setupRunConfiguration(configuration, new JsbtTaskSet(structure, List.of("build", "clean")));
    // The name joins the task names with ", " in the order the task set gives them.
    assertEquals("build, clean", configuration.getName());
    GulpRunSettings settings = configuration.getRunSettings();
    assertEquals(gulpfile.getPath(), settings.getGulpfileSystemIndependentPath());
    assertEquals(List.of("build", "clean"), settings.getTasks());
    // Only the gulpfile and the tasks are replaced; what the configuration had besides stays.
    assertEquals("--production", settings.getArguments());
    assertEquals("--inspect", settings.getNodeOptions());

    // Matching ignores order: the configuration holds build, clean and the set is clean, build.
    assertTrue(service.isConfigurationMatched(configuration, new JsbtTaskSet(structure, List.of("clean", "build"))));
    // A subset of the tasks does not match.
    assertFalse(service.isConfigurationMatched(configuration, new JsbtTaskSet(structure, List.of("build"))));
    Path other = Files.writeString(Files.createDirectories(dir.resolve("other")).resolve("gulpfile.js"), "");
    GulpfileStructure otherStructure = new GulpfileStructure(onDisk(other));
    // The same task names in another gulpfile (other/gulpfile.js) do not match either.
    assertFalse(service.isConfigurationMatched(configuration, new JsbtTaskSet(otherStructure, List.of("build", "clean"))));
    // A settings object can also serve as the pattern; its gulpfile path and task list are
    // compared, again in any order.
    GulpRunSettings pattern = new GulpRunSettings.Builder().setGulpfilePath(gulpfile.getPath()).setTasks(List.of("clean", "build")).build();
    assertTrue(service.isConfigurationMatched(configuration, pattern));
    // An object of another type, here a plain string, never matches.
    assertFalse(service.isConfigurationMatched(configuration, "build"));
  }

  @Test
  void aConfigurationStoresItsSettingsOnlyOnceTheyWereSetAndReadsThemBackWhole() throws Exception {
    GulpRunConfiguration fresh = (GulpRunConfiguration)GulpConfigurationType.getInstance().createTemplateConfiguration(project);
    Element untouched = new Element("configuration");
    // A template whose run settings were never set writes no child elements at all.
    fresh.writeExternal(untouched);
    assertTrue(untouched.getChildren().isEmpty());

    // Every field gets a value, so the round trip below checks each one.
    GulpRunSettings settings = new GulpRunSettings.Builder()
      .setGulpfilePath(gulpfile.getPath()).setTasks(List.of("build", "watch")).setArguments("--production")
      .setNodeOptions("--max-old-space-size=4096").setEnvData(EnvironmentVariablesData.create(Map.of("NODE_ENV", "production"), false))
      .build();
    fresh.setRunSettings(settings);
    Element stored = new Element("configuration");
    fresh.writeExternal(stored);
    // A second template from the same type reads the stored element, so nothing is shared with the
    // configuration that wrote it.
    GulpRunConfiguration read = (GulpRunConfiguration)GulpConfigurationType.getInstance().createTemplateConfiguration(project);
    read.readExternal(stored);
    GulpRunSettings back = read.getRunSettings();
    assertEquals(gulpfile.getPath(), back.getGulpfilePath());
    assertEquals(List.of("build", "watch"), back.getTasks());
    assertEquals("--production", back.getArguments());
    assertEquals("--max-old-space-size=4096", back.getNodeOptions());
    // Environment data is compared as a whole object, variables and the flag passed to create
    // alike.
    assertEquals(settings.getEnvData(), back.getEnvData());
  }

  @Test
  void gulpfilesAreTheGulpfileNamesWithAKnownExtensionAndTheIndexFileOfAGulpfileDirectory() throws IOException {
    assertTrue(service.isBuildfile(file("a/gulpfile.js")));
    // A capitalised Gulpfile name is accepted for files, and .coffee is one of the known
    // extensions.
    assertTrue(service.isBuildfile(file("b/Gulpfile.coffee")));
    // Inside a directory named exactly gulpfile.js, an index file is a gulpfile even with a .ts
    // extension.
    assertTrue(service.isBuildfile(file("d/gulpfile.js/index.ts")));
    // The directory's name is matched exactly: its case and its extension count.
    assertFalse(service.isBuildfile(file("e/Gulpfile.js/index.js")));
    assertFalse(service.isBuildfile(file("f/gulpfile.jsx/index.js")));
    // The name matches but .txt is not a known extension.
    assertFalse(service.isBuildfile(file("g/gulpfile.txt")));
    // An index file outside a gulpfile directory is not a gulpfile.
    assertFalse(service.isBuildfile(file("h/index.js")));
  }

  /** The file or directory at the path, as the virtual file system would give it. */
  private static VirtualFile onDisk(Path path) {
    // Only name, path, parent and the directory check are overridden, which is what the service
    // calls here rely on.
    return new VirtualFile() {
      @Override
      public String getName() {
        return path.getFileName().toString();
      }

      @Override
      public String getPath() {
        return path.toString();
      }

      @Override
      public VirtualFile getParent() {
        // Parents are wrapped on demand, one level per call, and the chain ends with null at the
        // file system root.
        return path.getParent() == null ? null : onDisk(path.getParent());
      }

      @Override
      public boolean isDirectory() {
        // Asked of the disk on every call, so the answer follows the current file system state
        // rather than one captured at wrapping time.
        return Files.isDirectory(path);
      }
    };
  }

  /**
   * Creates the missing parent directories and an empty file, truncating any file already there,
   * and wraps the path with onDisk.
   */
  private VirtualFile file(String relativePath) throws IOException {
    Path path = dir.resolve(relativePath);
    Files.createDirectories(path.getParent());
    Files.writeString(path, "");
    return onDisk(path);
  }
}

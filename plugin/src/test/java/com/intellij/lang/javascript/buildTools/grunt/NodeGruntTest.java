/*
 * Tests the registered GruntService with a shell script run as node. Before each test,
 * app/Gruntfile.js and an empty grunt-cli bin are laid out in a temp directory, and the project's
 * grunt package is pointed at that package. useNodePrinting makes a script the project's
 * interpreter; called with exactly the expected help arguments, it prints the given text and exits
 * with the given code. This checks the parsing and error reporting of fetchBuildfileStructure
 * without grunt. The grunt package and interpreter are reset after each test, and the run
 * configuration test needs no node at all.
 */
package com.intellij.lang.javascript.buildTools.grunt;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.lang.javascript.buildTools.base.JsbtService;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskFetchException;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskSet;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntConfigurationType;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntRunConfiguration;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntRunSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The registered grunt build tool service: the task list of a gruntfile read from the "Available tasks" section that
 * `grunt --help` prints, how a failed listing is reported, and the run configurations it sets up for a task set.
 */
class NodeGruntTest {
  private final Project project = ProjectManager.getInstance().getDefaultProject();
  /**
   * Looked up among the registered build tool services; the first test checks that it was found.
   */
  private final GruntService service = JsbtService.EP_NAME.findExtension(GruntService.class);
  /**
   * Saved during setup and put back after each test.
   */
  private NodeJsInterpreterRef previousInterpreter;
  private Path dir;
  private VirtualFile gruntfile;
  private Path gruntBin;

  @BeforeEach
  void layOutGruntCliAndAGruntfile(@TempDir Path dir) throws IOException {
    this.dir = dir;
    Path gruntfilePath = Files.createDirectories(dir.resolve("app")).resolve("Gruntfile.js");
    Files.writeString(gruntfilePath, "module.exports = function(grunt) {};\n");
    gruntfile = onDisk(gruntfilePath);
    gruntBin = Files.createDirectories(dir.resolve("node_modules/grunt-cli/bin")).resolve("grunt");
    // The bin stays empty: the script used as node never runs it and only compares its path.
    Files.writeString(gruntBin, "");
    GruntUtil.setGruntPackage(project, new NodePackage(dir.resolve("node_modules/grunt-cli").toString()));
    previousInterpreter = NodeJsInterpreterManager.getInstance(project).getInterpreterRef();
  }

  @AfterEach
  void forgetTheSettings() {
    // The grunt package set during setup is replaced by one with an empty path.
    GruntUtil.setGruntPackage(project, new NodePackage(""));
    NodeJsInterpreterManager.getInstance(project).setInterpreterRef(previousInterpreter);
  }

  /** A stand-in node, the project's interpreter, that prints the given output when run as `node <grunt-cli>/bin/grunt --no-color --gruntfile <f> --help`. */
  private void useNodePrinting(String output, int exitCode) throws IOException {
    // Lives in the temp directory's bin folder; each call overwrites the previous script.
    Path node = Files.createDirectories(dir.resolve("bin")).resolve("node");
    // Any other argument list exits with code 7. The quoted heredoc delimiter keeps $ and
    // backquotes in the output literal, and the output must end in a newline so that OUT stands on
    // its own line.
    Files.writeString(node, "#!/bin/sh\n" +
                            "[ \"$1 $2 $3 $4 $5\" = \"" + gruntBin + " --no-color --gruntfile " + gruntfile.getPath() + " --help\" ] || exit 7\n" +
                            "cat <<'OUT'\n" + output + "OUT\n" +
                            "exit " + exitCode + "\n");
    // The script must be executable to run as the interpreter, which requires a POSIX file system.
    Files.setPosixFilePermissions(node, PosixFilePermissions.fromString("rwxr-xr-x"));
    NodeJsInterpreterManager.getInstance(project).setInterpreterRef(NodeJsInterpreterRef.create(new NodeJsLocalInterpreter(node.toString())));
  }

  @Test
  void theServiceListsTheTasksAndAliasesGruntPrintsForAGruntfile() throws Exception {
    assertNotNull(service);
    // Text blocks strip trailing spaces, so \s keeps each task line padded to the full width grunt
    // prints.
    useNodePrinting("""
      Grunt: The JavaScript Task Runner (v1.6.3)

      Options
          --help, -h  Display this help text.

      Available tasks
                            build  Builds the app and then does a great many other  \s
                                   things, so the description wraps.                \s
                             lint  Lints files. *                                   \s
                          default  Alias for "lint", "build" tasks.                 \s
                              one  Alias for "build" task.                          \s
       a-very-long-task-name-here  x                                                \s

      Tasks run in the order specified.
      """, 0);
    GruntfileStructure structure = service.fetchBuildfileStructure(project, gruntfile);
    assertSame(gruntfile, structure.getBuildfile());
    // Tasks keep their printed order, and the indented second line of build's description is not a
    // task.
    assertEquals(List.of("build", "lint", "default", "one", "a-very-long-task-name-here"), structure.getTaskNames());
    List<GruntfileStructure.Task> tasks = structure.getTasks();
    // The wrapped line is joined with a single space, and the padding is dropped.
    assertEquals("Builds the app and then does a great many other things, so the description wraps.", tasks.get(0).getDescription());
    // The trailing asterisk marks a multi-task and is removed from the description.
    assertTrue(tasks.get(1).isMultiTask());
    assertEquals("Lints files.", tasks.get(1).getDescription());
    assertFalse(tasks.get(0).isMultiTask());
    // Quoted names after Alias for become the aliased tasks, in their printed order.
    assertEquals(List.of("lint", "build"), tasks.get(2).getAliasedTasks());
    assertEquals(List.of("build"), tasks.get(3).getAliasedTasks());
    // A description that does not start with Alias for gives no aliased tasks.
    assertEquals(List.of(), tasks.get(4).getAliasedTasks());
  }

  @Test
  void aFailedListingIsReportedAsASyntaxErrorAFailureOrInvalidSettings() throws Exception {
    useNodePrinting("""
      Available tasks
      (no tasks found)
      """, 0);
    // An empty task list with a clean exit is a valid, empty result.
    assertEquals(List.of(), service.fetchBuildfileStructure(project, gruntfile).getTaskNames());

    // A load error in the gruntfile is reported as a syntax error even though grunt exits with 0.
    useNodePrinting("""
      Loading "Gruntfile.js" tasks...ERROR
      >> SyntaxError: Unexpected end of input
      Available tasks
      (no tasks found)
      """, 0);
    JsbtTaskFetchException syntax = assertThrows(JsbtTaskFetchException.class, () -> service.fetchBuildfileStructure(project, gruntfile));
    assertEquals("Syntax error in " + gruntfile.getPath(), syntax.getDescription());
    assertFalse(syntax.hasInvalidSettings());

    // A nonzero exit gives a description that starts with the exit code and carries the printed
    // output.
    useNodePrinting("Fatal error: Unable to find local grunt.\n", 99);
    JsbtTaskFetchException failed = assertThrows(JsbtTaskFetchException.class, () -> service.fetchBuildfileStructure(project, gruntfile));
    assertTrue(failed.getDescription().startsWith("Grunt finished with exit code 99"));
    assertTrue(failed.getDescription().contains("Unable to find local grunt"));
    assertFalse(failed.hasInvalidSettings());

    // A grunt package path where nothing exists is reported as invalid settings.
    GruntUtil.setGruntPackage(project, new NodePackage(dir.resolve("no-such-package").toString()));
    JsbtTaskFetchException invalid = assertThrows(JsbtTaskFetchException.class, () -> service.fetchBuildfileStructure(project, gruntfile));
    assertTrue(invalid.hasInvalidSettings());
  }

  @Test
  void aConfigurationSetUpForATaskSetIsNamedAfterItsTasksAndMatchesThemInAnyOrderForThatGruntfileOnly() throws IOException {
    // An empty structure; the task set names the tasks itself.
    GruntfileStructure structure = new GruntfileStructure(gruntfile);
    GruntRunConfiguration configuration = (GruntRunConfiguration)GruntConfigurationType.getInstance().createTemplateConfiguration(project);
    // Node options and force execution are set beforehand to show that they survive the setup.
    configuration.setRunSettings(new GruntRunSettings.Builder().setNodeOptions("--inspect").setForceExecution(true).build());

    service.setupRunConfiguration(configuration, new JsbtTaskSet(structure, List.of("build", "lint")));
    // The name joins the task names with a comma and a space.
    assertEquals("build, lint", configuration.getName());
    GruntRunSettings settings = configuration.getRunSettings();
    assertEquals(List.of("build", "lint"), settings.getTasks());
    // Only the gruntfile and the tasks are replaced; what the configuration had besides stays.
    assertEquals("--inspect", settings.getNodeOptions());
    assertTrue(settings.isForceExecution());

    // Order does not matter, but the set of tasks must be the same, and so must the gruntfile.
    assertTrue(service.isConfigurationMatched(configuration, new JsbtTaskSet(structure, List.of("lint", "build"))));
    assertFalse(service.isConfigurationMatched(configuration, new JsbtTaskSet(structure, List.of("build"))));
    Path other = Files.writeString(Files.createDirectories(dir.resolve("other")).resolve("Gruntfile.js"), "");
    assertFalse(service.isConfigurationMatched(configuration, new JsbtTaskSet(new GruntfileStructure(onDisk(other)), List.of("build", "lint"))));
    // A single task name does not match a configuration that runs two tasks.
    assertFalse(service.isConfigurationMatched(configuration, "build"));
  }

  /** The file or directory at the path, as the virtual file system would give it. */
  private static VirtualFile onDisk(Path path) {
    // Each answer is computed from the path when asked; getParent builds a new wrapper and returns
    // null at the root.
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
        return path.getParent() == null ? null : onDisk(path.getParent());
      }

      @Override
      public boolean isDirectory() {
        return Files.isDirectory(path);
      }
    };
  }
}

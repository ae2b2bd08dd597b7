/*
 * Exercises the npm script listing, the npm run configuration check and webpack config emptiness,
 * using real files in a JUnit temp directory. The write helper puts a package.json there and wraps
 * it in a VirtualFile that answers only its name and path; that file is what
 * NpmScriptsUtil.listTasks is given. The run check test reuses one NpmRunSettings.Builder and adds
 * a single setting before each call to checkFailure. The order of the messages therefore shows the
 * order in which NpmRunConfigurationUtil.check tests its settings. The webpack cases build configs
 * directly and need no files.
 */
package com.intellij.lang.javascript.buildTools;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskFetchException;
import com.intellij.lang.javascript.buildTools.npm.NpmScript;
import com.intellij.lang.javascript.buildTools.npm.NpmScriptsStructure;
import com.intellij.lang.javascript.buildTools.npm.NpmScriptsUtil;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunConfigurationUtil;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunSettings;
import com.intellij.lang.javascript.buildTools.webpack.WebPackConfig;
import com.intellij.lang.javascript.buildTools.webpack.WebPackOutput;
import com.intellij.lang.javascript.buildTools.webpack.WebPackResolve;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Build tools: the npm scripts of a package.json as the npm tool window lists them, the check of an npm run configuration, and when a webpack config takes part in module resolution. */
class NodeNpmScriptsRunSettingsAndWebPackConfigTest {
  /**
   * The default project is used as it is; no project is opened for these tests.
   */
  private final Project project = ProjectManager.getInstance().getDefaultProject();

  /**
   * Each test gets a fresh directory; since write always uses the name package.json, a later call
   * in the same test replaces the earlier file.
   */
  @TempDir
  Path dir;

  /**
   * Only getName and getPath are overridden, and the path points at the file just written.
   */
  private VirtualFile write(String text) throws IOException {
    Path path = Files.writeString(dir.resolve("package.json"), text);
    return new VirtualFile() {
      @Override
      public String getName() {
        return "package.json";
      }

      @Override
      public String getPath() {
        return path.toString();
      }
    };
  }

  @Test
  void theScriptsOfAPackageJsonAreListedSortedByName() throws Exception {
    VirtualFile packageJson = write("""
      {
        "name": "app",
        "scripts": {
          "test": "jest",
          "build": "webpack --mode production",
          "Lint": "eslint .",
          "nested": {"not": "a script"}
        },
        "dependencies": {"react": "^18.0.0"}
      }""");
    NpmScriptsStructure structure = NpmScriptsUtil.listTasks(project, packageJson);
    assertSame(packageJson, structure.getBuildfile());
    // case-sensitive order: upper case first; an entry that is not a string is no script
    assertEquals(List.of("Lint", "build", "test"), structure.getTaskNames());
    // In the sorted list Lint, build, test, index 1 is build.
    NpmScript build = structure.getScripts().get(1);
    assertEquals("webpack --mode production", build.getCommand());
    // Each script keeps a reference to the structure that listed it.
    assertSame(structure, build.getStructure());
  }

  @Test
  void aPackageJsonWithoutScriptsHasNoneAndABrokenOneFails() throws Exception {
    // A file with no scripts key gives an empty list rather than an error.
    assertEquals(List.of(), NpmScriptsUtil.listTasks(project, write("{\"name\": \"lib\"}")).getTaskNames());
    // Truncated JSON: neither the scripts object nor the outer object is closed.
    VirtualFile broken = write("{\"scripts\": {\"build\": \"tsc\"");
    JsbtTaskFetchException e = assertThrows(JsbtTaskFetchException.class, () -> NpmScriptsUtil.listTasks(project, broken));
    // The exception names the file it came from, and a parse failure is not reported as a settings
    // problem.
    assertSame(broken, e.getBuildfile());
    assertFalse(e.hasInvalidSettings());
    // Valid JSON whose top level is an array rather than an object also fails.
    assertThrows(JsbtTaskFetchException.class, () -> NpmScriptsUtil.listTasks(project, write("[\"build\"]")));
  }

  /**
   * Fails the test when check passes; otherwise returns the message of the
   * RuntimeConfigurationException.
   */
  private String checkFailure(NpmRunSettings settings) {
    return assertThrows(RuntimeConfigurationException.class, () -> NpmRunConfigurationUtil.check(project, settings)).getMessage();
  }

  @Test
  void anNpmRunIsCheckedForItsPackageJsonThenItsScriptsThenItsInterpreter() throws Exception {
    // Settings accumulate in this builder, so each later build carries every earlier setting.
    NpmRunSettings.Builder builder = NpmRunSettings.builder();
    // With nothing set, the missing package.json is reported first.
    assertEquals("Please specify package.json", checkFailure(builder.build()));
    // a relative path is rejected, and so is a directory
    assertEquals("Please specify package.json correctly", checkFailure(builder.setPackageJsonPath("web/package.json").build()));
    assertEquals("Please specify package.json correctly", checkFailure(builder.setPackageJsonPath(dir.toString()).build()));
    // An existing but empty package.json passes the path check; with the builder's default
    // command, script names are then required.
    VirtualFile packageJson = write("{}");
    builder.setPackageJsonPath(packageJson.getPath());
    assertEquals("Please specify npm scripts to run", checkFailure(builder.build()));
    // other commands need no scripts: the interpreter is checked next
    builder.setInterpreterRef(NodeJsInterpreterRef.create(dir.resolve("no-node").toString()));
    assertEquals("Please specify Node.js interpreter correctly", checkFailure(builder.setCommand(NpmCommand.INSTALL).build()));
    // Once run script has a script name, the scripts check passes and the same interpreter message
    // follows.
    assertEquals("Please specify Node.js interpreter correctly",
                 checkFailure(builder.setCommand(NpmCommand.RUN_SCRIPT).setScriptNames(List.of("build")).build()));
  }

  @Test
  void aWebpackConfigTakesPartInResolutionOnlyWithAliasesExtensionsRootsOrModules() {
    // A config built with no sections is empty.
    assertTrue(new WebPackConfig().isEmpty());
    // the output directory alone resolves nothing
    assertTrue(new WebPackConfig(new WebPackResolve(), new WebPackOutput("/app/dist", "js/[name].js")).isEmpty());
    // Only an alias is given; the null second argument still yields an empty extensions list.
    WebPackConfig aliased = new WebPackConfig(new WebPackResolve(java.util.Map.of("@", "/app/src"), null, List.of(), null), new WebPackOutput());
    assertFalse(aliased.isEmpty());
    // An alias is not a root, so the roots stay empty.
    assertTrue(aliased.isEmptyRoots());
    assertEquals(List.of(), aliased.extensions());
    // The fourth argument, a directory list, is what makes isEmptyRoots false below.
    WebPackConfig withModules = new WebPackConfig(new WebPackResolve(java.util.Map.of(), List.of(".ts", ".js"), List.of(), List.of("/app/lib")), new WebPackOutput());
    assertFalse(withModules.isEmptyRoots());
    assertEquals(List.of(".ts", ".js"), withModules.extensions());
    // equal sections make equal configs, so an unchanged evaluation does not drop the resolve caches
    assertEquals(withModules, new WebPackConfig(new WebPackResolve(java.util.Map.of(), List.of(".ts", ".js"), List.of(), List.of("/app/lib")), new WebPackOutput()));
    // Different resolve sections make the configs unequal.
    assertNotEquals(withModules, aliased);
  }
}

/*
 * Covers three JavaScript and CSS tool pieces. StylelintResultParser turns stylelint JSON output
 * into JSLinterError values. NodeModulesEnvTerminalCustomizer adds the project's node_modules/.bin
 * to a terminal PATH. The third piece is the rule for when ES6GenerateIndexAction is shown. File
 * system cases run in a JUnit temporary directory. file() exposes a java.io.File through
 * VirtualFile, and project() gives a project whose base directory is that file and whose service
 * lookups throw.
 */
package com.intellij.lang.css.linter.stylelint;

import com.intellij.javascript.terminal.NodeModulesEnvTerminalCustomizer;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.javascript.linter.JSLinterError;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ToolsStylelintTest {
  /**
   * JUnit creates and injects a fresh temporary directory for each test.
   */
  @TempDir Path myDir;

  /** The file on disk as a virtual file (the stand-in host has no file system of its own). */
  private static VirtualFile file(File file) {
    return new VirtualFile() {
      @Override
      public @NotNull String getName() {
        return file.getName();
      }

      @Override
      public @NotNull String getPath() {
        return file.getPath();
      }

      @Override
      public boolean isDirectory() {
        return file.isDirectory();
      }

      @Override
      public VirtualFile[] getChildren() {
        File[] children = file.listFiles();
        // listFiles returns null for a plain file or an unreadable directory, which becomes an
        // empty array; children are wrapped anew through file() on each call.
        return children == null ? new VirtualFile[0] : Arrays.stream(children).map(ToolsStylelintTest::file).toArray(VirtualFile[]::new);
      }
    };
  }

  private static Project project(VirtualFile baseDir) {
    return new Project() {
      @Override
      public <T> T getService(@NotNull Class<T> serviceClass) {
        // Any service lookup throws, naming the requested class.
        throw new UnsupportedOperationException(serviceClass.getName());
      }

      @Override
      public VirtualFile getBaseDir() {
        return baseDir;
      }
    };
  }

  @Test
  void stylelintOutputBecomesLinterErrors() throws Exception {
    List<JSLinterError> errors = new StylelintResultParser().parse(
      "[{\"source\":\"a.css\",\"warnings\":[" +
      "{\"line\":3,\"column\":5,\"rule\":\"color-no-invalid-hex\",\"severity\":\"warning\",\"text\":\"Unexpected invalid hex color\"}," +
      "{\"line\":7,\"column\":1,\"severity\":\"error\",\"text\":\"Unknown word\"}]}]");
    assertNotNull(errors);
    assertEquals(2, errors.size());
    assertEquals(3, errors.get(0).getRow());
    assertEquals(4, errors.get(0).getColumn());
    assertEquals("Unexpected invalid hex color", errors.get(0).getDescription());
    assertEquals(HighlightSeverity.WARNING, errors.get(0).getSeverity());
    // only "warning" maps to a severity; anything else is left to the inspection's own level
    assertNull(errors.get(1).getSeverity());
  }

  @Test
  void stylelintBlankEmptyAndBrokenOutput() throws Exception {
    StylelintResultParser parser = new StylelintResultParser();
    // Blank output gives null and an empty array gives an empty list. A result with no source
    // whose warning has only a line makes parse throw.
    assertNull(parser.parse("  \n"));
    assertEquals(List.of(), parser.parse("[]"));
    assertThrows(Exception.class, () -> parser.parse("[{\"warnings\":[{\"line\":1}]}]"));
  }

  @Test
  void terminalPathGetsTheProjectsNodeModulesBin() throws Exception {
    // Only node_modules is created, not its .bin, yet PATH still gains the .bin path.
    Files.createDirectories(myDir.resolve("node_modules"));
    VirtualFile baseDir = file(myDir.toFile());
    Project project = project(baseDir);
    NodeModulesEnvTerminalCustomizer customizer = new NodeModulesEnvTerminalCustomizer();
    Map<String, String> env = new HashMap<>(Map.of("PATH", "/usr/bin"));
    String[] command = {"/bin/sh"};
    // The command array comes back with equal contents; only env is changed, in place.
    assertArrayEquals(command, customizer.customizeCommandAndEnvironment(project, command, env));
    String bin = new File(myDir.toFile(), "node_modules" + File.separator + ".bin").getPath();
    // The bin path is prepended with File.pathSeparator, so on Unix the value is the bin path, a
    // colon, then /usr/bin.
    assertEquals(bin + File.pathSeparator + "/usr/bin", env.get("PATH"));
    // A configurable is offered here, where node_modules exists; the next test, without it, gets
    // null.
    assertNotNull(customizer.getConfigurable(project));
  }

  @Test
  void terminalPathIsLeftAloneWithoutNodeModulesOrPackageJson() {
    VirtualFile baseDir = file(myDir.toFile());
    Project project = project(baseDir);
    NodeModulesEnvTerminalCustomizer customizer = new NodeModulesEnvTerminalCustomizer();
    Map<String, String> env = new HashMap<>(Map.of("PATH", "/usr/bin"));
    // The temp directory is empty here, with no node_modules and no package.json, so PATH stays
    // /usr/bin and no configurable is offered.
    customizer.customizeCommandAndEnvironment(project, new String[]{"/bin/sh"}, env);
    assertEquals("/usr/bin", env.get("PATH"));
    assertNull(customizer.getConfigurable(project));
  }

  @Test
  void generateIndexIsOfferedOnlyForSelectedFolders() throws Exception {
    Files.createDirectories(myDir.resolve("a"));
    Files.createDirectories(myDir.resolve("b"));
    Files.writeString(myDir.resolve("c.js"), "export const c = 1;");
    // The action is found by its registered id; null would mean it is not registered.
    AnAction action = ActionManager.getInstance().getAction("ES6GenerateIndexAction");
    assertNotNull(action);
    Project project = project(file(myDir.toFile()));
    VirtualFile a = file(myDir.resolve("a").toFile());
    VirtualFile b = file(myDir.resolve("b").toFile());
    VirtualFile c = file(myDir.resolve("c.js").toFile());

    // Both selected items are folders and a project is given, so update makes the action visible
    // and enabled.
    AnActionEvent folders = new AnActionEvent(new HashMap<>(Map.of("project", project, "virtualFileArray", new VirtualFile[]{a, b})));
    action.update(folders);
    assertTrue(folders.getPresentation().isVisible() && folders.getPresentation().isEnabled());

    // one file among the selection turns the action off, as does a missing project
    AnActionEvent withFile = new AnActionEvent(new HashMap<>(Map.of("project", project, "virtualFileArray", new VirtualFile[]{a, c})));
    action.update(withFile);
    assertFalse(withFile.getPresentation().isVisible());
    AnActionEvent noProject = new AnActionEvent(new HashMap<>(Map.of("virtualFileArray", new VirtualFile[]{a})));
    action.update(noProject);
    assertFalse(noProject.getPresentation().isVisible());
  }
}

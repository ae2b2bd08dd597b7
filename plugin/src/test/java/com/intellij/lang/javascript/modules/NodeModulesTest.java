/*
 * Checks which extension settings NodeImportModulePathStrategy picks for an import. The choice
 * depends on the importing file's name, the imported file's extension, whether the IDE adds the
 * import, and the nearest package.json "type". It also checks that the npm installer service
 * reports to a listener. fileAt and place build the least host structure the strategy reads: a
 * containing file with a name and, when needed, a virtual file backed by a temporary directory.
 * The installer test puts shell scripts in place of node and npm, so it needs a file system with
 * POSIX permissions.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.javascript.nodejs.NodeSettings;
import com.intellij.lang.javascript.modules.extensions.NodeImportModulePathStrategy;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.webcore.packaging.PackageManagementService;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.intellij.lang.javascript.modules.JSModuleNameInfo.ExtensionSettings.FORCE_EXTENSION;
import static com.intellij.lang.javascript.modules.JSModuleNameInfo.ExtensionSettings.FORCE_JS_EXTENSION;
import static org.junit.jupiter.api.Assertions.*;

/** How imports the IDE adds under Node's module rules spell the extension of the file imported; npm installs of a missing package. */
class NodeModulesTest {
  /**
   * Every call reads the disk again, so files written after the wrapper exists are still seen.
   * getParent and findChild build new wrappers each time, and the parent chain ends in null at the
   * file system root.
   */
  private static VirtualFile fileAt(Path path) {
    return new VirtualFile() {
      @Override
      public @NotNull String getName() {
        return path.getFileName().toString();
      }

      @Override
      public @NotNull String getPath() {
        return path.toString();
      }

      @Override
      public boolean isDirectory() {
        return Files.isDirectory(path);
      }

      @Override
      public @Nullable VirtualFile getParent() {
        return path.getParent() == null ? null : fileAt(path.getParent());
      }

      @Override
      public @Nullable VirtualFile findChild(@NotNull String name) {
        return Files.exists(path.resolve(name)) ? fileAt(path.resolve(name)) : null;
      }
    };
  }

  /**
   * A HashMap is used because Map.of throws NullPointerException on a null value, and a null
   * virtual file is the case where only the name can guide the strategy.
   */
  private static PsiElement place(String fileName, @Nullable VirtualFile file) {
    Map<String, Object> answers = new HashMap<>();
    answers.put("getName", fileName);
    answers.put("getVirtualFile", file);
    PsiFile psiFile = TestElements.of(PsiFile.class, answers);
    return TestElements.of(PsiElement.class, Map.of("getContainingFile", psiFile));
  }

  @Test
  void moduleExtensionsAreSpelledOutAndTypeScriptFilesAreNamedByTheirJavaScript() {
    NodeImportModulePathStrategy strategy = new NodeImportModulePathStrategy();
    PsiElement js = place("main.js", null);
    // A .mjs import is expected to keep its own extension, while .mts and .cts imports are
    // expected to get FORCE_JS_EXTENSION instead.
    assertEquals(FORCE_EXTENSION, strategy.getPathSettings(js, ".mjs", true));
    assertEquals(FORCE_JS_EXTENSION, strategy.getPathSettings(js, ".mts", true));
    assertEquals(FORCE_JS_EXTENSION, strategy.getPathSettings(js, ".cts", true));
    // only for imports the IDE adds itself
    assertNull(strategy.getPathSettings(js, ".mjs", false));
    // a CommonJS file needs no extension
    assertNull(strategy.getPathSettings(js, ".js", true));

    // an .mjs file spells out the extension of JavaScript files, not of TypeScript ones
    PsiElement mjs = place("main.mjs", null);
    assertEquals(FORCE_EXTENSION, strategy.getPathSettings(mjs, ".js", true));
    assertNull(strategy.getPathSettings(mjs, ".ts", true));
  }

  @Test
  void aJavaScriptFileOfAModulePackageIsAnEsModule(@TempDir Path dir) throws Exception {
    NodeImportModulePathStrategy strategy = new NodeImportModulePathStrategy();
    // src holds no package.json at first, so the lookup from src/main.js has to climb to the
    // parent directory to find "type": "module".
    Path src = Files.createDirectories(dir.resolve("src"));
    Path main = Files.writeString(src.resolve("main.js"), "");
    Files.writeString(dir.resolve("package.json"), "{\"name\": \"demo\", \"type\": \"module\"}");
    assertEquals(FORCE_EXTENSION, strategy.getPathSettings(place("main.js", fileAt(main)), ".js", true));

    // the nearest package.json decides
    Files.writeString(src.resolve("package.json"), "{\"type\": \"commonjs\"}");
    // A fresh wrapper is built here, but because fileAt reads the disk on each call, the new
    // src/package.json would be visible either way.
    assertNull(strategy.getPathSettings(place("main.js", fileAt(main)), ".js", true));
  }

  /**
   * Records each callback as a string, in call order. A finished event carries ": " and the error
   * message only when an error description is given, so a success reads just "finished <name>".
   */
  private static final class RecordingListener implements PackageManagementService.Listener {
    final List<String> events = new ArrayList<>();

    @Override
    public void operationStarted(String packageName) {
      events.add("started " + packageName);
    }

    @Override
    public void operationFinished(String packageName, @Nullable PackageManagementService.ErrorDescription errorDescription) {
      events.add("finished " + packageName + (errorDescription == null ? "" : ": " + errorDescription.getMessage()));
    }
  }

  @Test
  void theInstallerServiceRunsNpmInstallWithTheInterpretersNpm(@TempDir Path dir) throws Exception {
    NpmPackageInstallerLight installer = ServiceManager.getService(NpmPackageInstallerLight.class);

    // without npm beside the interpreter nothing runs and the listener hears why
    RecordingListener listener = new RecordingListener();
    // Nothing exists at dir/none/node, so npm cannot be found beside it. The expected list holds
    // one finished event and no started event, because the run is refused before it begins.
    installer.installPackage(null, new NodeSettings(dir.resolve("none/node").toString()), "left-pad", null, dir.toFile(), listener, null);
    assertEquals(List.of("finished left-pad: Cannot determine location of npm by node interpreter: " + dir.resolve("none/node")), listener.events);

    // a "node" that prints its arguments and fails: the failure reaches the listener with npm's command line and output
    Path node = Files.writeString(dir.resolve("node"), "#!/bin/sh\necho \"args: $*\" 1>&2\nexit 3\n");
    // npm only has to exist, be executable and sit in the same directory as the node path. It is
    // never run directly, since the command line at 130 hands it to node.
    Path npm = Files.writeString(dir.resolve("npm"), "");
    // Files.setPosixFilePermissions throws UnsupportedOperationException on file systems without
    // POSIX attributes. Both scripts need the execute bits to be launched.
    for (Path script : List.of(node, npm)) Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwxr-xr-x"));
    listener = new RecordingListener();
    installer.installPackage(null, new NodeSettings(node.toString()), "left-pad", "1.3.0", dir.toFile(), listener, "--save-dev  --silent");
    assertEquals("started left-pad", listener.events.get(0));
    String finished = listener.events.get(1);
    // The failure message starts with the full command: the interpreter path, the npm path,
    // install, package@version and then each option.
    assertTrue(finished.startsWith("finished left-pad: " + node + " " + npm + " install left-pad@1.3.0 --save-dev --silent"), finished);
    // The fake node script echoed its arguments to stderr before exiting with 3, so finding them
    // here shows that the process output is copied into the message.
    assertTrue(finished.contains("args: " + npm + " install left-pad@1.3.0 --save-dev --silent"), finished);
  }
}

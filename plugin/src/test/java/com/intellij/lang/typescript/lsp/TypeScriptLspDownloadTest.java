/*
 * Points the IDE system directory at a JUnit temporary folder for each test and restores the
 * earlier value afterwards, so package lookups see only what a test creates. One test checks that
 * the server script path is found only once the package's node_modules folder exists under that
 * directory for the exact name and version; the other checks that scheduling a download for a
 * downloader that already reports an executable restarts its service on each call.
 */
package com.intellij.lang.typescript.lsp;

import com.intellij.lang.javascript.library.typings.TypeScriptPackageName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.util.text.SemVer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Locating an LSP server's script in its downloaded npm package, and scheduling the download. */
class TypeScriptLspDownloadTest {
  private static final TypeScriptPackageName PACKAGE = new TypeScriptPackageName("vue-lsp-server", SemVer.parseFromText("1.2.3"));
  @TempDir Path system;
  private String oldSystemPath;
  private final Project project = ProjectManager.getInstance().getDefaultProject();

  @BeforeEach
  void useTempSystemDir() {
    // setProperty returns the previous value, or null when there was none, which restoreSystemDir
    // uses to choose between clearing and restoring the property.
    oldSystemPath = System.setProperty("idea.system.path", system.toString());
  }

  @AfterEach
  void restoreSystemDir() {
    if (oldSystemPath == null) System.clearProperty("idea.system.path");
    else System.setProperty("idea.system.path", oldSystemPath);
  }

  @Test
  void serverScriptIsFoundOnlyInAnInstalledPackage() throws Exception {
    assertNull(LspServerDownloadingKt.getLspServerExecutablePath(PACKAGE, "/bin/server.js", project), "not installed yet");

    Path moduleDir = system.resolve("javascript/auto-typings/vue-lsp-server/1.2.3/node_modules/vue-lsp-server");
    Files.createDirectories(moduleDir);
    // The relative script path is appended to the module folder with each slash as the platform
    // separator, so /bin/server.js becomes bin and server.js joined under
    // .../node_modules/vue-lsp-server.
    String expected = moduleDir + File.separator + "bin" + File.separator + "server.js";
    assertEquals(expected, LspServerDownloadingKt.getLspServerExecutablePath(PACKAGE, "/bin/server.js", project));

    TypeScriptPackageName otherVersion = new TypeScriptPackageName("vue-lsp-server", SemVer.parseFromText("2.0.0"));
    assertNull(LspServerDownloadingKt.getLspServerExecutablePath(otherVersion, "/bin/server.js", project), "only the exact version counts");
  }

  @Test
  void aReadyServerIsRestartedWithoutDownloadingAgain() {
    List<String> restarts = new ArrayList<>();
    JSServiceDownloader downloader = new JSServiceDownloader() {
      @Override public LspServerPackageDescriptor getPackageDescriptor() { return () -> PACKAGE; }
      @Override public String getExecutable(Project p) { return "/installed/server.js"; }
      @Override public void restartService(Project p) { restarts.add(p.getName()); }
    };
    LspDownloadService service = new LspDownloadService(project);
    // Called twice in a row with an executable already reported; each call leads to a restart, and
    // the list counts both, recording the project name each time.
    service.scheduleDownload(downloader);
    service.scheduleDownload(downloader);
    assertEquals(2, restarts.size(), "each finished task lets the next request through");
  }
}

/*
 * Checks the quick fix that downloads a library, with the fix reading files from a temporary test
 * root and idea.config.path pointing at a temporary folder. The download helper sets the property,
 * gives the fix the test root and calls download with the default project. The assertions then
 * look for the result under JSUtils.getExtLibsDirPath(). After each test the previous property
 * value is restored, so the temporary path does not carry over into other tests.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** The quick fix that downloads a library from its URL, reading from a test root instead of the network. */
class EditingDownloadLibraryQuickFixTest {
  @TempDir Path myConfig;
  @TempDir Path myTestRoot;
  /**
   * Read when the test instance is created, before download changes the property; a null here
   * means the property was unset, and restoreConfigPath clears it again in that case.
   */
  private final String myOldConfigPath = System.getProperty("idea.config.path");

  @AfterEach
  void restoreConfigPath() {
    if (myOldConfigPath == null) System.clearProperty("idea.config.path");
    else System.setProperty("idea.config.path", myOldConfigPath);
  }

  private boolean download(String url) {
    // Set before the fix runs, so the fix works under the temporary config folder and not the real
    // one.
    System.setProperty("idea.config.path", myConfig.toString());
    Project project = ProjectManager.getInstance().getDefaultProject();
    DownloadLibraryQuickFix fix = new DownloadLibraryQuickFix();
    // The fix takes the file from this folder instead of fetching the URL.
    fix.setTestRoot(myTestRoot.toString());
    return fix.download(null, project, url);
  }

  @Test
  void downloadsTheDevelopmentVersionOfAMinifiedLibraryIntoTheExternalLibrariesFolder() throws Exception {
    // Only lib.js exists in the test root, while the URL names lib.min.js.
    Files.writeString(myTestRoot.resolve("lib.js"), "var lib = {};");
    assertTrue(download("http://example.com/lib.min.js"));
    assertEquals("var lib = {};", Files.readString(Path.of(JSUtils.getExtLibsDirPath(), "http_example.com_lib.js")));
  }

  @Test
  void aLocationThatCannotBeReadIsNotDownloaded() {
    // No missing.js exists in the test root, so download returns false.
    assertFalse(download("http://example.com/missing.js"));
    // A failed download leaves no file behind under the name the URL would map to.
    assertFalse(Files.exists(Path.of(JSUtils.getExtLibsDirPath(), "http_example.com_missing.js")));
  }
}

/*
 * Checks NodePackage, which wraps a folder path and reads the name, version and validity from that
 * folder and its package.json when asked. The first test builds a scoped package with a bin file
 * in a temporary node_modules tree. The second covers empty, missing and relative paths. The last
 * asks the project-wide lookups for a package that is installed nowhere.
 */
package com.intellij.javascript.nodejs;

import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.util.text.SemVer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class NodePackageTest {

  @Test
  void aScopedPackageFolderGivesItsNameVersionValidityAndBinFile(@TempDir Path tmp) throws Exception {
    Path dir = tmp.resolve("node_modules/@typescript-eslint/parser");
    Files.createDirectories(dir.resolve("bin"));
    Files.writeString(dir.resolve("package.json"),
                      "{\"name\": \"@typescript-eslint/parser\", \"version\": \"5.4.1\"}",
                      StandardCharsets.UTF_8);
    Files.writeString(dir.resolve("bin/fallback.js"), "", StandardCharsets.UTF_8);

    // One trailing separator is trimmed; the name keeps its @scope.
    NodePackage pkg = new NodePackage(dir + File.separator);
    // The trimmed path equals the plain folder path, so a path with one trailing separator and a
    // path without it name the same package; the equality check at the end shows this too.
    assertEquals(dir.toString(), pkg.getSystemDependentPath());
    assertEquals("@typescript-eslint/parser", pkg.getName());
    // The short name after the scope matches, but a mere suffix of it does not.
    assertTrue(pkg.nameMatches("parser"));
    assertFalse(pkg.nameMatches("arser"));

    SemVer version = pkg.getVersion();
    assertNotNull(version);
    assertEquals("5.4.1", version.getRawVersion());
    assertTrue(pkg.isValid());
    assertNull(pkg.getErrorMessage("parser"));
    // A valid package with a version passes validation without throwing.
    pkg.validateForRunConfiguration("parser");

    // An executable package.json does not name falls back to the given path, if that is a file.
    assertEquals(dir.resolve("bin/fallback.js").toFile(), pkg.findBinFile("other", "bin/fallback.js"));
    // The fallback path is used only when it exists as a file.
    assertNull(pkg.findBinFile("other", "bin/missing.js"));
    assertEquals(new NodePackage(dir.toString()), pkg);
  }

  @Test
  void aMissingEmptyOrRelativeFolderIsNoValidPackage(@TempDir Path tmp) throws Exception {
    NodePackage empty = new NodePackage("");
    assertFalse(empty.isValid());
    assertNull(empty.getVersion());
    // An empty path gives the Unspecified message, built from the package kind passed in.
    assertEquals("Unspecified eslint package", empty.getErrorMessage("eslint"));

    NodePackage missing = new NodePackage(tmp.resolve("node_modules/eslint").toString());
    // The name comes from the last path segment even though the folder does not exist.
    assertEquals("eslint", missing.getName());
    assertFalse(missing.isValid());
    assertNull(missing.getVersion());
    RuntimeConfigurationError error = assertThrows(RuntimeConfigurationError.class,
                                                   () -> missing.validateForRunConfiguration("eslint"));
    assertEquals("Invalid eslint package: no such directory", error.getMessage());

    // A folder without package.json is valid but has no version; a relative path is never valid.
    Files.createDirectories(tmp.resolve("node_modules/eslint"));
    // Creating the folder afterwards makes the same object valid, so validity is checked at call
    // time, not when the object is built.
    assertTrue(missing.isValid());
    assertNull(missing.getVersion());
    assertFalse(new NodePackage("node_modules/eslint").isValid());
  }

  @Test
  void aPackageInstalledNowhereIsFoundAsAnEmptyPackage() {
    // The search runs through the package descriptor over the project's node_modules folders and package.json files.
    Project project = ProjectManager.getInstance().getDefaultProject();
    assertNull(NodePackage.findDefaultPackage(project, "no-such-package-for-nodepkg", null));
    NodePackage preferred = NodePackage.findPreferredPackage(project, "no-such-package-for-nodepkg", null);
    // Instead of null, the preferred lookup returns a package with an empty path, which reports
    // the same Unspecified message as one built from an empty string.
    assertTrue(preferred.isEmptyPath());
    assertFalse(preferred.isValid());
    assertEquals("Unspecified no-such-package-for-nodepkg package", preferred.getErrorMessage("no-such-package-for-nodepkg"));
  }
}

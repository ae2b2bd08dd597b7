/*
 * Tests the registered npm scripts service and PackageJsonUtil against files written to a
 * temporary directory. The detection test lays out three package.json files and checks which of
 * them the service finds in a project opened on that directory. The data tests read one
 * package.json through fileAt, a VirtualFile that knows only its name and path, and check what
 * PackageJsonData reports for a well-formed file and for one whose top level is not an object.
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.lang.javascript.buildTools.base.JsbtService;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class NodePackageJsonDetectionAndDataTest {
  /**
   * Overrides only name and path, which is enough here because the data is read from the file on
   * disk at that path.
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
    };
  }

  @Test
  void theRegisteredNpmServiceListsThePackageJsonFilesOfTheProjectButThoseOfInstalledPackages(@TempDir Path dir) throws Exception {
    // Each file holds just "{}"; one of the three sits inside node_modules, as an installed
    // package's would.
    for (String path : new String[]{"package.json", "web/package.json", "node_modules/left-pad/package.json"}) {
      Files.createDirectories(dir.resolve(path).getParent());
      Files.writeString(dir.resolve(path), "{}");
    }
    NpmScriptsService service = JsbtService.EP_NAME.findExtension(NpmScriptsService.class);
    // Paths are made relative to the root and backslashes turned into slashes, so the set compares
    // equal on Windows too.
    Set<String> found = service.detectAllBuildfiles(ProjectManager.getInstance().openProject(dir)).stream()
      .map(file -> dir.relativize(Path.of(file.getPath())).toString().replace('\\', '/')).collect(Collectors.toSet());
    // The node_modules copy is left out, while the nested web/package.json is found.
    assertEquals(Set.of("package.json", "web/package.json"), found);
  }

  @Test
  void dependenciesAreReadFromPackageJsonOnDisk(@TempDir Path dir) throws Exception {
    Path packageJson = dir.resolve("package.json");
    Files.writeString(packageJson, """
      {
        "name": "demo",
        "version": "1.2.3",
        "dependencies": {"left-pad": "1.0.0", "@scope/util": "^2.0.0"},
        "devDependencies": {"jest": "*"}
      }
      """);

    PackageJsonData data = PackageJsonUtil.getOrCreateData(fileAt(packageJson));

    assertEquals("demo", data.getName());
    // All dependencies merge the dependencies and devDependencies sections.
    assertEquals(Set.of("left-pad", "@scope/util", "jest"), data.getAllDependencies());
    assertTrue(data.isDependencyOfAnyTypeExcludeDev("left-pad"));
    // jest appears only under devDependencies, so it falls outside the check that excludes dev
    // dependencies.
    assertFalse(data.isDependencyOfAnyTypeExcludeDev("jest"));
    // The scope "@scope" is matched by the scoped package name "@scope/util".
    assertTrue(data.containsDependencyWithScope("@scope"));
  }

  @Test
  void brokenPackageJsonGivesEmptyData(@TempDir Path dir) throws Exception {
    Path packageJson = dir.resolve("package.json");
    // The text is valid JSON, but its top level is an array, not an object.
    Files.writeString(packageJson, "[\"not an object\"]");

    PackageJsonData data = PackageJsonUtil.getOrCreateData(fileAt(packageJson));

    assertNull(data.getName());
    assertTrue(data.getAllDependencies().isEmpty());
  }
}

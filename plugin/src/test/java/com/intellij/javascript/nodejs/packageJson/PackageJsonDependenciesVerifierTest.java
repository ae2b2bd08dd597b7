/*
 * Tests that installed versions under node_modules are compared with the version ranges a
 * package.json declares. One test checks bare requests through PackageVersionRangeMatcher, the
 * other checks a real folder layout through PackageJsonDependencies and
 * PackageJsonDependenciesVerifier. The public static helpers onDisk, projectWithContentRoot and
 * write are imported by the inspection tests in the codeInsight package, so a change to their
 * behavior reaches those tests too.
 */
package com.intellij.javascript.nodejs.packageJson;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.packageJson.notification.PackageVersionRangeMatcher;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Installed packages checked against the version ranges a package.json declares. */
public class PackageJsonDependenciesVerifierTest {
  /** A file on disk as the host's file system would hand it out. */
  public static VirtualFile onDisk(Path path) {
    // A VirtualFile backed directly by a Path and read on each call: existence, the directory flag
    // and the timestamp come from disk at call time.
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
      public VirtualFile getParent() {
        // A new wrapper is built on every call; equals below compares paths, so parents reached by
        // different walks are still equal.
        return onDisk(path.getParent());
      }

      @Override
      public VirtualFile findChild(@NotNull String name) {
        // Returns null when the child does not exist on disk, otherwise a fresh onDisk wrapper for
        // it.
        return Files.exists(path.resolve(name)) ? onDisk(path.resolve(name)) : null;
      }

      @Override
      public boolean isDirectory() {
        return Files.isDirectory(path);
      }

      @Override
      public boolean isValid() {
        // Valid means the path still exists, so a file that is deleted after being wrapped turns
        // invalid.
        return Files.exists(path);
      }

      @Override
      public long getTimeStamp() {
        // File.lastModified gives milliseconds, or 0 when the file is missing.
        return path.toFile().lastModified();
      }

      @Override
      public boolean equals(Object o) {
        // Two wrappers are equal when their path strings match, even if they were created
        // separately; hashCode uses the same string, so maps and sets agree with equals.
        return o instanceof VirtualFile && ((VirtualFile)o).getPath().equals(getPath());
      }

      @Override
      public int hashCode() {
        return getPath().hashCode();
      }
    };
  }

  /** A project whose one content root is the given folder on disk. */
  public static Project projectWithContentRoot(Path root) {
    Project project = new Project() {
      @Override
      public <T> T getService(@NotNull Class<T> serviceClass) {
        return PluginDescriptorRegistry.getInstance().getService(this, serviceClass, "project");
      }
    };
    // The root manager is registered against this project object, so
    // getService(ProjectRootManager.class) on it is expected to return this index.
    PluginDescriptorRegistry.getInstance().registerServiceInstance(project, ProjectRootManager.class, new ProjectRootManager() {
      @Override
      public @NotNull ProjectFileIndex getFileIndex() {
        return new ProjectFileIndex() {
          @Override
          public boolean isInContent(@NotNull VirtualFile file) {
            // A plain string prefix test on the path, with no canonicalization.
            return file.getPath().startsWith(root.toString());
          }

          @Override
          public VirtualFile getContentRootForFile(@NotNull VirtualFile file, boolean honorExclusion) {
            // Every file inside the content maps to the single root; anything else gets null.
            return isInContent(file) ? onDisk(root) : null;
          }
        };
      }
    });
    return project;
  }

  public static void write(Path file, String text) throws Exception {
    // Parent folders are created first, so a nested path such as node_modules/x/package.json can
    // be written in one call; an existing file is overwritten.
    Files.createDirectories(file.getParent());
    Files.writeString(file, text, StandardCharsets.UTF_8);
  }

  @Test
  void onlyReadableRangesThatTheVersionMissesAreMismatches() throws Exception {
    // No Node.js interpreter is set up for the default project, so the ranges are matched without node.
    Project project = ProjectManager.getInstance().getDefaultProject();
    // The arguments are the package name, the declared range and the installed version; 1.4.0 lies
    // inside ^1.2.0, which means >=1.2.0 <2.0.0.
    PackageVersionRangeMatchRequest caret = new PackageVersionRangeMatchRequest("a", "^1.2.0", "1.4.0");
    // ~1.2.0 allows only >=1.2.0 <1.3.0, so 1.3.0 falls outside it; this is the one mismatch
    // expected.
    PackageVersionRangeMatchRequest tilde = new PackageVersionRangeMatchRequest("b", "~1.2.0", "1.3.0");
    PackageVersionRangeMatchRequest latest = new PackageVersionRangeMatchRequest("c", "latest", "1.0.0");
    PackageVersionRangeMatchRequest badVersion = new PackageVersionRangeMatchRequest("d", "^1.0.0", "one");
    // A prerelease that matches its exact range is not a mismatch.
    PackageVersionRangeMatchRequest exact = new PackageVersionRangeMatchRequest("e", "1.0.0-beta.1", "1.0.0-beta.1");
    List<PackageVersionRangeMatchResponse> mismatches =
      PackageVersionRangeMatcher.findMismatches(project, List.of(caret, tilde, latest, badVersion, exact));
    // "latest" and an unreadable version are left to node and not reported
    assertEquals(List.of(tilde), mismatches.stream().map(PackageVersionRangeMatchResponse::getRequest).toList());
  }

  @Test
  void theDependenciesOfAPackageJsonAreCheckedAgainstNodeModules(@TempDir Path dir) throws Exception {
    Path node = dir.resolve("bin/node");
    // The interpreter is a shell script that runs nothing and exits with status 1.
    write(node, "#!/bin/sh\nexit 1\n");
    // setExecutable returns false where the permission cannot be changed, and asserting it stops
    // the test right there.
    assertTrue(node.toFile().setExecutable(true));
    Project project = new Project() {
      @Override
      public <T> T getService(@NotNull Class<T> serviceClass) {
        return PluginDescriptorRegistry.getInstance().getService(this, serviceClass, "project");
      }
    };
    NodeJsInterpreterManager.getInstance(project).setInterpreterRef(NodeJsInterpreterRef.create(new NodeJsLocalInterpreter(node.toString())));

    Path app = dir.resolve("app");
    write(app.resolve("package.json"), "{\"name\": \"app\", \"dependencies\": {\"left-pad\": \"^1.1.0\"}, \"devDependencies\": {\"tool\": \"~2.0.0\"}}");
    write(app.resolve("node_modules/left-pad/package.json"), "{\"name\": \"left-pad\", \"version\": \"1.3.0\"}");
    write(app.resolve("node_modules/tool/package.json"), "{\"name\": \"tool\", \"version\": \"2.0.5\"}");
    VirtualFile packageJson = onDisk(app.resolve("package.json"));
    // getOrCreate may return null, which the next assertion rules out before the sections are
    // read.
    PackageJsonDependencies dependencies = PackageJsonDependencies.getOrCreate(project, packageJson);
    assertNotNull(dependencies);
    assertEquals("^1.1.0", dependencies.getDependencies().get("left-pad"));
    assertEquals("~2.0.0", dependencies.getDevDependencies().get("tool"));
    // 1.3.0 lies inside ^1.1.0 and 2.0.5 inside ~2.0.0 (>=2.0.0 <2.1.0), so verification passes.
    assertTrue(new PackageJsonDependenciesVerifier(project, packageJson).verify());

    // a dev dependency installed outside its range
    write(app.resolve("node_modules/tool/package.json"), "{\"name\": \"tool\", \"version\": \"2.1.0\"}");
    // 2.1.0 is just past the upper bound of ~2.0.0; a new verifier is built for each check.
    assertFalse(new PackageJsonDependenciesVerifier(project, packageJson).verify());

    // a declared dependency that is not installed at all
    write(app.resolve("node_modules/tool/package.json"), "{\"name\": \"tool\", \"version\": \"2.0.5\"}");
    // tool is back in range and no longer declared, so only missing, which has no node_modules
    // folder, can fail the check now.
    write(app.resolve("package.json"), "{\"dependencies\": {\"left-pad\": \"^1.1.0\", \"missing\": \"1.0.0\"}}");
    assertFalse(new PackageJsonDependenciesVerifier(project, packageJson).verify());
  }
}

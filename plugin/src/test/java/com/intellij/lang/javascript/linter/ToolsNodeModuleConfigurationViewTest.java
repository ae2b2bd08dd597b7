/*
 * Checks that the linter settings view offers as package folders only the node_modules entries
 * that can be loaded, searching from the project's base folder. The project and its files are
 * minimal virtual files over a JUnit temporary folder. They are wrapped lazily whenever the search
 * asks for children.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The linter settings widget's search for the linter package in the node_modules folders seen from the project. */
class ToolsNodeModuleConfigurationViewTest {
  @TempDir
  Path projectDir;

  /** A file on disk; the project folder is the top of the walk. */
  private VirtualFile file(File io, VirtualFile parent) {
    // Each call creates a new wrapper, and getChildren wraps the children again on every call with
    // this wrapper as their parent.
    return new VirtualFile() {
      @Override
      public @NotNull String getName() { return io.getName(); }

      @Override
      public @NotNull String getPath() { return FileUtil.toSystemIndependentName(io.getPath()); }

      @Override
      public VirtualFile getParent() { return parent; }

      @Override
      public boolean isDirectory() { return io.isDirectory(); }

      @Override
      public VirtualFile[] getChildren() {
        File[] children = io.listFiles();
        // listFiles gives null for a non-folder or on an I/O error, and that becomes an empty
        // child list.
        return children == null ? EMPTY_ARRAY : Arrays.stream(children).map(c -> file(c, this)).toArray(VirtualFile[]::new);
      }
    };
  }

  private Project project() {
    // The base folder has no parent, so walks upward end there.
    VirtualFile baseDir = file(projectDir.toFile(), null);
    return new Project() {
      @Override
      public String getBasePath() {
        return projectDir.toString();
      }

      @Override
      public VirtualFile getBaseDir() {
        return baseDir;
      }

      @Override
      public <T> T getService(@NotNull Class<T> serviceClass) {
        return PluginDescriptorRegistry.getInstance().getService(this, serviceClass, "project");
      }
    };
  }

  @Test
  void onlyLoadablePackageDirectoriesAreOffered() throws Exception {
    Path eslint = Files.createDirectories(projectDir.resolve("node_modules").resolve("eslint"));
    // An empty package.json is enough to make eslint a package folder.
    Files.writeString(eslint.resolve("package.json"), "{}");
    // a folder with neither package.json nor an index file is no package
    Files.createDirectories(projectDir.resolve("node_modules").resolve("jshint"));

    Project project = project();
    List<String> dirs = NodeModuleConfigurationView.detectPackageDirs(project, "eslint", () -> null);
    // The expected path goes through both separator conversions, so it matches the view's result
    // on any OS.
    assertEquals(List.of(FileUtil.toSystemDependentName(FileUtil.toSystemIndependentName(eslint.toString()))), dirs);
    assertTrue(NodeModuleConfigurationView.detectPackageDirs(project, "jshint", () -> null).isEmpty());
  }
}

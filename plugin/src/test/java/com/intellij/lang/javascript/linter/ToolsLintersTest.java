/*
 * Checks what the linter base verifies before a run: which comes first of the interpreter and
 * package errors, which message a bad package path gets, and which working directory a multi-root
 * service picks for a file. Each test builds a minimal project over a JUnit temporary folder and
 * takes its services from the plugin descriptor registry.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.lang.javascript.service.JSLanguageServiceBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** The linter base's check of the Node interpreter and the linter package before a linter runs. */
class ToolsLintersTest {
  @TempDir
  Path projectDir;

  /**
   * Each call returns a new project object with the same base path; it answers only the base path
   * and service lookups.
   */
  private Project project() {
    String basePath = projectDir.toString();
    return new Project() {
      @Override
      public String getBasePath() {
        return basePath;
      }

      @Override
      public <T> T getService(@NotNull Class<T> serviceClass) {
        return PluginDescriptorRegistry.getInstance().getService(this, serviceClass, "project");
      }
    };
  }

  @Test
  void aMissingInterpreterIsReportedBeforeAMissingPackage() {
    // With both the interpreter and the package missing, only the interpreter error is returned.
    JSLinterFileLevelAnnotation error = JSLinterUtil.validateInterpreterAndPackage(project(), null, null, "eslint", null);
    assertNotNull(error);
    assertEquals("please specify Node.js interpreter", error.getMessage());
  }

  @Test
  void theLinterRunsInTheFolderOfItsLocalNodeModulesRatherThanInAnOuterFolderThatDeclaresIt() throws Exception {
    // The outer package.json declares eslint, but the package is installed under app/node_modules,
    // and the expected working directory is app, the folder holding that node_modules.
    Files.writeString(projectDir.resolve("package.json"), "{\"devDependencies\": {\"eslint\": \"8.0.0\"}}");
    Path eslint = Files.createDirectories(projectDir.resolve("app/node_modules/eslint"));
    Path file = Files.createDirectories(projectDir.resolve("app/src")).resolve("a.js");
    Files.writeString(file, "var a;\n");
    VirtualFile vFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(file.toString());
    MultiRootJSLinterLanguageServiceManager<JSLanguageServiceBase> manager =
      new MultiRootJSLinterLanguageServiceManager<>(project(), "eslint") {
        // Only getWorkingDirectory is called here, so no service has to be built.
        @Override
        protected JSLanguageServiceBase createServiceInstance(@NotNull NodePackage resolvedPackage, @NotNull VirtualFile workingDirectory) {
          return null;
        }
      };
    assertEquals(projectDir.resolve("app").toString(), manager.getWorkingDirectory(new NodePackage(eslint.toString()), project(), vFile).getPath());
  }

  @Test
  void aBadPackagePathTellsWhetherToInstallOrToFixThePath() {
    Project project = project();
    // A blank path, here two spaces, counts as no path at all.
    assertEquals("Please specify path to 'eslint' package",
                 JSLinterUtil.createLinterPackageError(project, "  ", "eslint", null).getMessage());

    // under a node_modules folder inside the project: not installed yet
    String inProject = projectDir.resolve("web").resolve("node_modules").resolve("eslint").toString();
    // projectDir/web/node_modules/eslint lies inside the project's base path under a node_modules
    // folder, so the message asks for installing the package.
    JSLinterFileLevelAnnotation notInstalled = JSLinterUtil.createLinterPackageError(project, inProject, "eslint", null);
    assertEquals("Please install 'eslint' package", notInstalled.getMessage());

    // a node_modules folder outside the project, or a folder of another name, is a wrong path
    String outside = new File(projectDir.getParent().toFile(), "elsewhere/node_modules/eslint").getPath();
    // The path resolves to elsewhere/node_modules/eslint beside the project folder, so it lies
    // outside the base path.
    assertEquals("Please specify path to 'eslint' package correctly",
                 JSLinterUtil.createLinterPackageError(project, outside, "eslint", null).getMessage());
    // projectDir/lib/eslint is inside the project but not under node_modules, so it is a wrong
    // path too.
    assertEquals("Please specify path to 'eslint' package correctly",
                 JSLinterUtil.createLinterPackageError(project, projectDir.resolve("lib").resolve("eslint").toString(), "eslint", null)
                   .getMessage());
  }
}

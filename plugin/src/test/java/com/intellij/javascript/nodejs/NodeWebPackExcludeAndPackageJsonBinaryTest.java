package com.intellij.javascript.nodejs;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.buildTools.webpack.WebPackConfig;
import com.intellij.lang.javascript.buildTools.webpack.WebPackConfigManager;
import com.intellij.lang.javascript.buildTools.webpack.WebPackExcludePolicy;
import com.intellij.lang.javascript.buildTools.webpack.WebPackOutput;
import com.intellij.lang.javascript.buildTools.webpack.WebPackResolve;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class NodeWebPackExcludeAndPackageJsonBinaryTest {
  private final PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
  private final Project project = new Project() {
    @Override
    public <T> T getService(@NotNull Class<T> serviceClass) {
      return registry.getService(this, serviceClass, "project");
    }
  };

  /** The URLs the webpack exclude policy leaves out for a config whose output section is given. */
  private String[] excludedFor(String outputPath, String outputFilename) {
    WebPackConfigManager.getInstance(project).setConfig(new WebPackConfig(new WebPackResolve(), new WebPackOutput(outputPath, outputFilename)));
    return new WebPackExcludePolicy(project).getExcludeUrlsForProject();
  }

  @Test
  void theOutputFolderOfTheWebpackConfigIsExcluded() {
    // The directory part of the output file name is added to the output path.
    assertArrayEquals(new String[]{"file:///app/dist/js"}, excludedFor("/app/dist", "js/[name].js"));
    // A plain file name: the output path itself.
    assertArrayEquals(new String[]{"file:///app/dist/"}, excludedFor("/app/dist", "bundle.js"));
    // A placeholder in the directory part leaves no fixed folder to exclude.
    assertArrayEquals(new String[0], excludedFor("/app/dist", "[name]/bundle.js"));
  }

  private static VirtualFile packageJson(Path dir, String text) throws Exception {
    Files.createDirectories(dir);
    Path path = Files.writeString(dir.resolve("package.json"), text);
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
  void theBinaryOfADependencyIsGuessedFromItsPackageJson(@TempDir Path tmp) throws Exception {
    // The string form of "bin" declares one binary under the package's own name.
    VirtualFile eslint = packageJson(tmp.resolve("eslint"), "{\"name\": \"eslint\", \"bin\": \"bin/eslint.js\"}");
    assertEquals("eslint", PackageJsonUtil.guessDefaultBinaryNameOfDependency(eslint, "eslint"));

    // A scoped package's candidates are "name", then "scope-name"; a declared candidate wins.
    VirtualFile vueCli = packageJson(tmp.resolve("vue-cli"),
                                     "{\"name\": \"@vue/cli\", \"bin\": {\"vue\": \"bin/vue.js\", \"vue-cli\": \"bin/cli.js\"}}");
    assertEquals("vue-cli", PackageJsonUtil.guessDefaultBinaryNameOfDependency(vueCli, "@vue/cli"));
  }

  @Test
  void withoutADeclaredCandidateTheOnlyBinaryOrElseTheFirstCandidateIsTaken(@TempDir Path tmp) throws Exception {
    VirtualFile single = packageJson(tmp.resolve("single"), "{\"name\": \"@angular/cli\", \"bin\": {\"ng\": \"bin/ng.js\"}}");
    assertEquals("ng", PackageJsonUtil.guessDefaultBinaryNameOfDependency(single, "@angular/cli"));

    VirtualFile two = packageJson(tmp.resolve("two"), "{\"name\": \"@angular/cli\", \"bin\": {\"ng\": \"a.js\", \"ngc\": \"b.js\"}}");
    assertEquals("cli", PackageJsonUtil.guessDefaultBinaryNameOfDependency(two, "@angular/cli"));

    // No package.json found: the package name itself.
    assertEquals("mocha", PackageJsonUtil.guessDefaultBinaryNameOfDependency(null, "mocha"));
  }
}

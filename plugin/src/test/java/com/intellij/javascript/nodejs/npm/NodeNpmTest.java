/*
 * Tests how the npm support finds the global npm package beside a local interpreter, lists the
 * scripts of a package.json, locates gulp and grunt-cli under node_modules, picks and remembers a
 * package manager per project, and matches npm run configurations against run settings. Each test
 * builds its own layout in a JUnit temporary directory. projectAt builds lightweight projects
 * whose services come from the plugin descriptor registry in the "project" scope, so NpmManager
 * and PropertiesComponent are resolved for that project object. The first test instead opens a
 * real project through ProjectManager.
 */
package com.intellij.javascript.nodejs.npm;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.javascript.nodejs.util.NodePackageRefResolver;
import com.intellij.lang.javascript.buildTools.grunt.GruntUtil;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpNonSharedSettingsManager;
import com.intellij.lang.javascript.buildTools.npm.NpmScriptsService;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunConfiguration;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class NodeNpmTest {
  /**
   * Shared by every project that projectAt creates; their getService passes the project itself and
   * the scope "project" to it.
   */
  private final PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();

  /** A project whose base folder is the given directory; its services come from the descriptor. */
  private Project projectAt(Path dir) {
    // The base folder answers only its name and its path, both taken from dir; for /tmp/x the name
    // is x.
    VirtualFile baseDir = new VirtualFile() {
      @Override
      public @NotNull String getName() {
        return dir.getFileName().toString();
      }

      @Override
      public @NotNull String getPath() {
        return dir.toString();
      }
    };
    // getBaseDir and getBasePath describe the same folder, so code reading either one sees dir.
    return new Project() {
      @Override
      public <T> T getService(@NotNull Class<T> serviceClass) {
        return registry.getService(this, serviceClass, "project");
      }

      @Override
      public VirtualFile getBaseDir() {
        return baseDir;
      }

      @Override
      public String getBasePath() {
        return dir.toString();
      }
    };
  }

  @Test
  void globalNpmTheProjectsScriptsAndItsGulpAndGruntAreFoundOnDisk(@TempDir Path dir) throws Exception {
    // an interpreter laid out as <prefix>/bin/node, with npm among its global packages
    Path npm = Files.createDirectories(dir.resolve("node/lib/node_modules/npm"));
    Files.writeString(npm.resolve("package.json"), "{\"name\": \"npm\", \"version\": \"10.0.0\"}");
    // An empty file is enough here: the resolver is expected to work from the location alone, so
    // node/bin/node gives the prefix node and from it node/lib/node_modules/npm.
    Path node = Files.writeString(Files.createDirectories(dir.resolve("node/bin")).resolve("node"), "");
    // The interpreter is supplied lazily through a lambda, and resolving the ref "npm" must land
    // on the npm folder created above.
    NodePackage globalNpm = new NodePackageRefResolver(() -> new NodeJsLocalInterpreter(node.toString())).resolve(NodePackageRef.create("npm"));
    assertEquals(npm.toString(), globalNpm.getSystemDependentPath());

    Path app = Files.createDirectories(dir.resolve("app"));
    // Two scripts, build and test, in this order; grunt-cli is also declared under
    // devDependencies.
    Files.writeString(app.resolve("package.json"), "{\"scripts\": {\"build\": \"tsc\", \"test\": \"jest\"}, \"devDependencies\": {\"grunt-cli\": \"1\"}}");
    // Each package is installed by hand as a folder under node_modules holding a package.json that
    // names it.
    for (String name : List.of("gulp", "grunt-cli")) {
      Files.writeString(Files.createDirectories(app.resolve("node_modules/" + name)).resolve("package.json"), "{\"name\": \"" + name + "\"}");
    }
    Path gruntfile = Files.writeString(app.resolve("Gruntfile.js"), "");
    Project project = ProjectManager.getInstance().openProject(app);
    NpmScriptsService service = NpmScriptsService.getInstance();
    // Exactly one file is expected, so the package.json files inside node_modules must not be
    // returned.
    List<VirtualFile> packageJsons = service.detectAllBuildfilesInContentRoots(project, false, true);
    assertEquals(List.of(app.resolve("package.json").toString()), packageJsons.stream().map(VirtualFile::getPath).toList());
    // Script names come back in the order the package.json declares them.
    assertEquals(List.of("build", "test"), service.fetchBuildfileStructure(project, packageJsons.get(0)).getTaskNames());

    // gulp is not declared in package.json, yet its folder is still found under the project's
    // node_modules.
    assertEquals(app.resolve("node_modules/gulp").toString(), project.getService(GulpNonSharedSettingsManager.class).get().getGulpPackageDirPath());
    // GruntUtil takes the Gruntfile as a VirtualFile from the local file system; with null as the
    // second argument grunt-cli is still resolved from the app's node_modules.
    VirtualFile gruntfileOnDisk = LocalFileSystem.getInstance().findFileByIoFile(gruntfile.toFile());
    assertEquals(app.resolve("node_modules/grunt-cli").toString(),
                 GruntUtil.getGruntPackage(project, null, gruntfileOnDisk).getGruntCliPackage().getSystemDependentPath());
  }

  @Test
  void aYarnLockInTheBaseFolderSelectsYarnAndTheChoiceIsKept(@TempDir Path dir) throws IOException {
    // The content of the lock file does not matter; the test relies only on the file being present
    // in the base folder.
    Files.writeString(dir.resolve("yarn.lock"), "# yarn lockfile v1\n");
    Project project = projectAt(dir);
    NpmManager manager = NpmManager.getInstance(project);
    assertEquals("yarn", manager.getPackageRef().getIdentifier());
    // The detected choice is stored in the project's properties under this key, which is why it
    // outlives the lock file deleted below.
    assertEquals("yarn", PropertiesComponent.getInstance(project).getValue("nodejs_package_manager_path"));
    // Detection is done once: removing the lock file later changes nothing.
    Files.delete(dir.resolve("yarn.lock"));
    assertEquals("yarn", manager.getPackageRef().getIdentifier());
  }

  @Test
  void withoutALockFileNpmIsUsedAndAStoredChoiceWins(@TempDir Path dir) {
    Project project = projectAt(dir);
    // With no lock file and nothing stored, npm is the result.
    assertEquals("npm", NpmManager.getInstance(project).getPackageRef().getIdentifier());

    // A second project on the same folder gets its stored value before NpmManager has detected
    // anything for it, and pnpm wins although no pnpm lock file exists.
    Project other = projectAt(dir);
    PropertiesComponent.getInstance(other).setValue("nodejs_package_manager_path", "pnpm");
    assertEquals("pnpm", NpmManager.getInstance(other).getPackageRef().getIdentifier());
  }

  @Test
  void aRunConfigurationMatchesTheSameScriptsInAnyOrderUnderTheActivePackageManager(@TempDir Path dir) {
    NpmScriptsService service = NpmScriptsService.getInstance();
    // The configuration is named build, and its project folder holds no lock file.
    NpmRunConfiguration configuration = new NpmRunConfiguration(projectAt(dir), service.getConfigurationFactory(), "build");
    configuration.setRunSettings(NpmRunSettings.builder().setPackageJsonPath("/app/package.json")
                                   .setScriptNames(List.of("build", "test")).build());
    NpmRunSettings sameScripts = NpmRunSettings.builder().setPackageJsonPath("/app/package.json")
      .setScriptNames(List.of("test", "build")).build();
    // Script lists are compared without regard to order, so [build, test] matches [test, build].
    assertTrue(service.isConfigurationMatched(configuration, sameScripts));
    // A different command breaks the match, and so does a subset of the scripts.
    assertFalse(service.isConfigurationMatched(configuration, sameScripts.toBuilder().setCommand(NpmCommand.INSTALL).build()));
    assertFalse(service.isConfigurationMatched(configuration, sameScripts.toBuilder().setScriptNames(List.of("build")).build()));

    // While yarn is preferred, a configuration run with the project's package manager matches nothing.
    boolean[] matched = {true};
    service.runWithPreferredNpmPackage(NodePackageRef.create("yarn"), () -> matched[0] = service.isConfigurationMatched(configuration, sameScripts));
    assertFalse(matched[0]);
    // Once runWithPreferredNpmPackage returns, the preference no longer applies and the
    // configuration matches again.
    assertTrue(service.isConfigurationMatched(configuration, sameScripts));
  }
}

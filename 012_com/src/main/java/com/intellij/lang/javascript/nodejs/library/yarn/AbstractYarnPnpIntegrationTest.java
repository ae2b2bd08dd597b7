/*
 * Test base that prepares a project to use a globally installed Yarn, pins the Yarn version in a
 * root directory and runs install, then checks the resulting Plug'n'Play files. The full setup
 * runs in a fixed order: point the project's package manager at the Yarn binary, run "yarn set
 * version", read back the version, install, wait for the workspace model and indexes, and only
 * then inspect the PnP files. Each step depends on the one before it, since version detection and
 * install both run in the root that the version step just configured. The static helpers can also
 * be used from outside this class hierarchy.
 */
package com.intellij.lang.javascript.nodejs.library.yarn;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.javascript.debugger.NodeJsAppRule;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.library.yarn.pnp.YarnPnpFile;
import com.intellij.javascript.nodejs.library.yarn.pnp.YarnPnpManager;
import com.intellij.javascript.nodejs.npm.NpmManager;
import com.intellij.javascript.nodejs.npm.NpmNodePackage;
import com.intellij.javascript.nodejs.npm.NpmPackageDescriptor;
import com.intellij.javascript.nodejs.npm.NpmUtil;
import com.intellij.javascript.nodejs.npm.WorkingDirectoryDependentNpmPackageVersionManager;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.lang.javascript.JSTestUtils;
import com.intellij.lang.javascript.linter.InstallNpmModules;
import com.intellij.lang.javascript.linter.JSExternalToolIntegrationTest;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.IndexingTestUtil;
import com.intellij.util.text.SemVer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

public abstract class AbstractYarnPnpIntegrationTest extends JSExternalToolIntegrationTest {

  /**
   * Returns false and is final, so subclasses cannot change it.
   */
  protected final boolean runInDispatchThread() {
    return false;
  }

  @Override
  protected final String getMainPackageName() {
    return "yarn";
  }

  /**
   * Instance shortcut that passes this test's project, Yarn package and Node app rule to the
   * static setup.
   */
  protected void configureYarnBerryAndRunYarnInstall(@NotNull VirtualFile root) throws Exception {
    configureYarnBerryAndRunYarnInstall(getProject(), getNodePackage(), getNodeJsAppRule(), root);
  }

  private static final String YARN_BERRY_VERSION = "4.18.0";

  /**
   * Installs the "latest" yarn package globally into a temp directory named from the package map
   * and returns the package directory node_modules/yarn, not its bin script; the log assertion
   * reports a failure if that directory is absent after install.
   */
  public static @NotNull NodePackage installYarnGlobally(@NotNull NodeJsAppRule nodeJsAppRule) throws Exception {
    Map<String, String> globalPackages = Map.of("yarn", "latest");
    Path tempDirPath = Path.of(ORIGINAL_TEMP_DIR).resolve(getRootDirName(globalPackages));
    InstallNpmModules installNpmModules = new InstallNpmModules(nodeJsAppRule);
    installNpmModules.installGlobalPackages(tempDirPath, globalPackages);
    Path binaryPath = tempDirPath.resolve("node_modules").resolve("yarn");
    LOG.assertTrue(Files.exists(binaryPath),String.format("Expected package %s to exist %s", "yarn", binaryPath));
    return new NodePackage(binaryPath.toString());
  }

  public static @NotNull NodeJsInterpreter configureYarnBerry(
    @NotNull Project project,
    @NotNull NodePackage yarnDirPkg,
    @NotNull VirtualFile root
  ) throws ExecutionException {
     // This must run before the version step, because it selects the interpreter that the version
     // step uses and sets the project's package reference to Yarn.
     NodeJsInterpreter interpreter = configureYarn(project, yarnDirPkg);
    runYarnSetVersionBerry(interpreter, yarnDirPkg, root);
    return interpreter;
  }

  public static void configureYarnBerryAndRunYarnInstall(@NotNull Project project, @NotNull NodePackage yarnDirPkg,
                                                          @NotNull NodeJsAppRule rule, @NotNull VirtualFile root) throws Exception {
    // The version is read in the same root where the version was just set, so it reflects that
    // root's pinned Yarn rather than the global one.
    NodeJsInterpreter interpreter = configureYarnBerry(project, yarnDirPkg, root);
    SemVer version = getYarnVersion(interpreter, project, yarnDirPkg, root.toNioPath());
    Assert.assertNotNull(version);
    LOG.info("Yarn version: " + version);
    // A major version below 3, for example 1.22, fails here before any install runs.
    Assert.assertTrue(version.getMajor() >= 3);
    InstallNpmModules installNpmModules = new InstallNpmModules(rule);
    installNpmModules.runNpmInstallCommand(interpreter, yarnDirPkg, root);
    // The PnP file list is read only after the workspace model reports updated, so it should
    // include files written by the install.
    awaitYarnWorkspaceModelReady(project);
    List<YarnPnpFile> files = YarnPnpManager.getInstance(project).getPnpFiles();
    // ProjectFileIndex is queried under a read action, and the root check applies only when the
    // root is in project content; roots outside content skip it.
    ReadAction.runBlocking(() -> {
      if (ProjectFileIndex.getInstance(project).isInContent(root)) {
        // Each PnP file's parent directory is a root; a PnP file without a parent makes
        // requireNonNull throw.
        Set<VirtualFile> roots = files.stream().map(file -> Objects.requireNonNull(file.getPnpFile().getParent())).collect(Collectors.toSet());
        Assert.assertTrue(roots.contains(root));
      }
    });
    for (YarnPnpFile file : files) {
      file.checkFileRefreshedSuccessfully();
    }
  }
  /**
   * Polls isWorkspaceModelUpdated for up to 2 minutes (120000 ms, cast to int), then blocks until
   * indexing finishes, so callers see an indexed project.
   */
  public static void awaitYarnWorkspaceModelReady(@NotNull Project project) {
    YarnPnpManager yarnPnpManager = YarnPnpManager.getInstance(project);
    JSTestUtils.waitForConditionWithTimeout(
      yarnPnpManager::isWorkspaceModelUpdated,
      (int)TimeUnit.MINUTES.toMillis(2)
    );
    IndexingTestUtil.waitUntilIndexesAreReady(project);
  }

  private static @NotNull NodeJsInterpreter configureYarn(@NotNull Project project, @NotNull NodePackage yarnDirPkg) throws ExecutionException {
    NodeJsInterpreter interpreter = NodeJsInterpreterManager.getInstance(project).getInterpreterRef().resolveAsLocal(project);
    // Fails when the package directory is not named "yarn", because the binary lookup below
    // searches its bin folder under that name.
    Assert.assertEquals("yarn", yarnDirPkg.getName());
    NpmNodePackage yarnBinaryFilePkg =
      NpmPackageDescriptor.findLocalBinaryFilePackage(Path.of(yarnDirPkg.getSystemDependentPath()).resolve("bin").toString(),
                                                                      yarnDirPkg.getName());
    Assert.assertNotNull(yarnBinaryFilePkg);
    NpmManager.getInstance(project).setPackageRef(NpmUtil.DESCRIPTOR.createPackageRef(
      yarnBinaryFilePkg.getSystemDependentPath()));
    return interpreter;
  }

  /**
   * Completes with the version from the second fetch callback and ignores the first; if fewer than
   * two callbacks arrive within 30 seconds, future.get throws TimeoutException.
   */
  private static @Nullable SemVer getYarnVersion(@NotNull NodeJsInterpreter interpreter,
                                                         @NotNull Project project,
                                                         @NotNull NodePackage yarnPkg,
                                                         @NotNull Path workingDir)
    throws Exception {
    CompletableFuture<SemVer> future = new CompletableFuture<>();
    AtomicInteger count = new AtomicInteger(0);
    WorkingDirectoryDependentNpmPackageVersionManager.getInstance(project).fetchVersion(interpreter,
                                                                                        yarnPkg, workingDir, ver -> {
      if (count.incrementAndGet() == 2) { // the version reported by the second callback is used
        future.complete(ver);
      }
    });
    return future.get(30, TimeUnit.SECONDS);
  }

  /**
   * Runs "yarn set version" with the fixed version constant in the working directory and times the
   * call.
   */
  private static void runYarnSetVersionBerry(@NotNull NodeJsInterpreter interpreter,
                                             @NotNull NodePackage npmPkg,
                                             @NotNull VirtualFile workingDir) {
    GeneralCommandLine commandLine = InstallNpmModules.createYarnCommandLine(interpreter, npmPkg, workingDir.toNioPath(),
                                                                             null, Arrays.asList("set", "version", YARN_BERRY_VERSION));
    InstallNpmModules.time(() -> InstallNpmModules.runProcess(commandLine), "yarn set version " + YARN_BERRY_VERSION);
  }
}

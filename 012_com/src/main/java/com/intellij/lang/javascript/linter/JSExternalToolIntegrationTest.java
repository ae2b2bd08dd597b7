/*
 * Base for integration tests of a Node-based tool. Each package from getPackagesToInstall, by
 * default just the main package, is requested at version "latest". setUpForTempRoot then finds the
 * main package under rootDir/node_modules, wraps it in a NodePackage and grants VFS access to its
 * path. Subclasses read that package with getNodePackage or replace it with setNodePackage, and
 * tearDown clears it.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.lang.javascript.modules.JSTempDirWithNodeInterpreterTest;
import com.intellij.lang.javascript.service.JSLanguageServiceQueue;
import com.intellij.openapi.diagnostic.LogLevel;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.newvfs.impl.VfsRootAccess;
import com.intellij.util.containers.ContainerUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Unmodifiable;

public abstract class JSExternalToolIntegrationTest extends JSTempDirWithNodeInterpreterTest {
  private NodePackage myNodePackage;

  @Override
  protected @NotNull @Unmodifiable Map<String, String> getGlobalPackageVersionsToInstall() {
    // Maps each package name to the version string "latest", so no version is pinned.
    return ContainerUtil.map2Map(getPackagesToInstall(), packageName -> Pair.create(packageName, "latest"));
  }

  protected List<String> getPackagesToInstall() {
    return List.of(getMainPackageName());
  }

  protected abstract String getMainPackageName();

  @Override
  protected void setUpForTempRoot(@NotNull Path rootDir) throws Exception {
    // The parent setup runs before the existence check below, which then looks in the same
    // rootDir.
    super.setUpForTempRoot(rootDir);

    String packageName = getMainPackageName();

    Path packagePath = rootDir.resolve("node_modules").resolve(packageName);
    // If the main package is missing, setup fails here with both the package name and the expected
    // path in the message.
    LOG.assertTrue(Files.exists(packagePath), String.format("Expected package %s to exist %s", packageName, packagePath.toString()));
    myNodePackage = new NodePackage(packagePath.toString());
    // The grant is tied to the fixture's test root disposable, so it ends with the test.
    VfsRootAccess.allowRootAccess(myFixture.getTestRootDisposable(), myNodePackage.getSystemDependentPath());
  }

  /**
   * Opt-in verbose logging: raises the language service and linter loggers to {@code LogLevel.TRACE}
   * for the duration of the test (the dispose registration restores INFO at teardown).
   */
  protected void enableDetailedLogs() {
    JSLanguageServiceQueue.Holder.LOGGER.setLevel(LogLevel.TRACE);
    JSLinterUtil.LOG.setLevel(LogLevel.TRACE);
    Disposer.register(getTestRootDisposable(), () -> {
      JSLanguageServiceQueue.Holder.LOGGER.setLevel(LogLevel.INFO);
      JSLinterUtil.LOG.setLevel(LogLevel.INFO);
    });
  }

  @Override
  protected void tearDown() throws Exception {
    myNodePackage = null;
    super.tearDown();
  }

  /**
   * Holds a value only between setUpForTempRoot (or a later setNodePackage) and tearDown.
   */
  protected final @NotNull NodePackage getNodePackage() {
    return myNodePackage;
  }

  protected final void setNodePackage(@NotNull NodePackage nodePackage) {
    myNodePackage = nodePackage;
  }
}

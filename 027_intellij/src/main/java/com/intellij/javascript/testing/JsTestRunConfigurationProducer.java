/*
 * Lets a run configuration producer decide whether its JavaScript test runner applies to a context
 * element, and picks a working directory for a test file. Each producer holds a list of test
 * runner package names and a list of stop package names, which package-private getters expose.
 * Availability is settled by asking JSTestRunnerManager which producers match the element and
 * checking whether this producer is among them.
 */
package com.intellij.javascript.testing;

import com.google.common.collect.ImmutableList;
import com.intellij.execution.actions.CompatibleRunConfigurationProducer;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JsTestRunConfigurationProducer<T extends RunConfiguration> extends CompatibleRunConfigurationProducer<T> {

  private final List<String> myTestRunnerPackageNames;
  private final List<String> myStopPackageNames;

  protected JsTestRunConfigurationProducer(final @NotNull List<String> testRunnerPackageNames) {
    this(testRunnerPackageNames, ImmutableList.of());
  }

  protected JsTestRunConfigurationProducer(final @NotNull List<String> testRunnerPackageNames, @NotNull List<String> stopPackageNames) {
    // Copying into immutable lists keeps later changes to the caller's lists from reaching this
    // producer.
    myTestRunnerPackageNames = ImmutableList.copyOf(testRunnerPackageNames);
    myStopPackageNames = ImmutableList.copyOf(stopPackageNames);
  }

  @Deprecated
  protected JsTestRunConfigurationProducer(
    final @NotNull ConfigurationType configurationType,
    final @NotNull List<String> testRunnerPackageNames
  ) {
    super(configurationType);
    // The deprecated constructors store the caller's list itself, so later changes to it are
    // visible here.
    myTestRunnerPackageNames = testRunnerPackageNames;
    myStopPackageNames = ImmutableList.of();
  }

  @Deprecated
  protected JsTestRunConfigurationProducer(
    final @NotNull ConfigurationType configurationType,
    final @NotNull List<String> testRunnerPackageNames,
    final @NotNull List<String> stopPackageNames
  ) {
    super(configurationType);
    myTestRunnerPackageNames = testRunnerPackageNames;
    myStopPackageNames = stopPackageNames;
  }

  @Deprecated
  public boolean isTestRunnerPackageAvailableFor(final @NotNull PsiElement element) {
    final JSTestRunnerManager manager = JSTestRunnerManager.getInstance();
    // Unlike the context-aware overload, this checks only the manager's matching producers.
    final java.util.Set<JsTestRunConfigurationProducer<?>> producers = manager.findProducers(element);
    return producers.contains(this);
  }

  @Deprecated
  public boolean isTestRunnerPackageAvailableFor(@NotNull Project project, final @Nullable VirtualFile fileOrDir) {
    // Yields false when no file system item is found for fileOrDir.
    PsiElement element = PsiUtilCore.findFileSystemItem(project, fileOrDir);
    return element != null && isTestRunnerPackageAvailableFor(element);
  }

  protected boolean isTestRunnerPackageAvailableFor(final @NotNull PsiElement element, @NotNull ConfigurationContext context) {
    RunConfiguration contextRunConfiguration = context.getOriginalConfiguration(getConfigurationType());
    // If the context already carries an original configuration of this producer's type, the
    // manager lookup is skipped and the runner counts as available.
    if (contextRunConfiguration != null && contextRunConfiguration.getType().equals(getConfigurationType())) {
      return true;
    }
    final JSTestRunnerManager manager = JSTestRunnerManager.getInstance();
    final java.util.Set<JsTestRunConfigurationProducer<?>> producers = manager.findProducers(element);
    return producers.contains(this);
  }

  @NotNull
  List<String> getTestRunnerPackageNames() {
    return myTestRunnerPackageNames;
  }

  @NotNull
  List<String> getStopPackageNames() {
    return myStopPackageNames;
  }

  @Nullable
  public static VirtualFile guessWorkingDirectory(@NotNull Project project, @NotNull String contextFilePath) {
    // For example, "/proj/src/a.test.js" gives "/proj/src"; a blank parent path falls back to the
    // project base directory.
    String dirPath = PathUtil.getParentPath(contextFilePath);
    if (StringUtil.isEmptyOrSpaces(dirPath)) {
      return project.getBaseDir();
    }
    // The project base directory is also used when the parent is not found on the local file
    // system.
    VirtualFile dir = LocalFileSystem.getInstance().findFileByPath(dirPath);
    if (dir == null) {
      return project.getBaseDir();
    }

    // directory of the nearest package.json above the file, or the file's own directory
    final Ref<VirtualFile> ref = Ref.create();
    PackageJsonUtil.processUpPackageJsonFiles(project, dir, packageJson -> {
      ref.set(packageJson);
      // Returning false stops the upward walk, so only the first package.json reached from dir is
      // kept.
      return false;
    });
    final VirtualFile packageJson = ref.get();
    final VirtualFile result = packageJson != null ? packageJson.getParent() : null;
    // If no package.json was found, the file's own directory is used, e.g. "/proj/src".
    return ObjectUtils.notNull(result, dir);
  }
}

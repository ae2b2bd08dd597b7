/*
 * Base class for producers of JavaScript test run configurations. It holds two package
 * descriptors, one for test-runner packages and one for stop packages, which package-private
 * getters expose. A producer applies to an element when the context already comes from a
 * configuration of its type, or when JSTestRunnerManager lists this producer for that element.
 * Static helpers choose a working directory from the nearest package.json and check whether a
 * package.json defines a "test" npm script.
 */
package com.intellij.javascript.testing;

import com.google.common.collect.ImmutableList;
import com.intellij.execution.actions.CompatibleRunConfigurationProducer;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.util.NodePackageDescriptor;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskFetchException;
import com.intellij.lang.javascript.buildTools.npm.NpmScriptsService;
import com.intellij.lang.javascript.buildTools.npm.NpmScriptsStructure;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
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
  @NotNull private final NodePackageDescriptor myTestRunnerPackageDescriptor;
  /**
   * Built from an empty list when the one-argument constructor is used.
   */
  @NotNull private final NodePackageDescriptor myStopPackageDescriptor;

  protected JsTestRunConfigurationProducer(@NotNull List<String> testRunnerPackageNames) {
    this(testRunnerPackageNames, ImmutableList.of());
  }

  protected JsTestRunConfigurationProducer(@NotNull List<String> testRunnerPackageNames,
                                           @NotNull List<String> stopPackageNames) {
    this(new NodePackageDescriptor(testRunnerPackageNames), stopPackageNames);
  }

  protected JsTestRunConfigurationProducer(@NotNull NodePackageDescriptor testRunnerPackageDescriptor,
                                           @NotNull List<String> stopPackageNames) {
    myTestRunnerPackageDescriptor = testRunnerPackageDescriptor;
    myStopPackageDescriptor = new NodePackageDescriptor(stopPackageNames);
  }

  /**
   * @see #isTestRunnerPackageAvailableFor(PsiElement, ConfigurationContext)
   */
  @Deprecated(forRemoval = true)
  public boolean isTestRunnerPackageAvailableFor(@NotNull PsiElement element) {
    return JSTestRunnerManager.getInstance().findProducers(element).contains(this);
  }

  /**
   * @see #isTestRunnerPackageAvailableFor(PsiElement, ConfigurationContext)
   */
  @Deprecated(forRemoval = true)
  public boolean isTestRunnerPackageAvailableFor(@NotNull Project project, @Nullable VirtualFile fileOrDir) {
    // A file or directory that has no PSI item yields false.
    PsiElement element = PsiUtilCore.findFileSystemItem(project, fileOrDir);
    return element != null && isTestRunnerPackageAvailableFor(element);
  }

  protected boolean isTestRunnerPackageAvailableFor(@NotNull PsiElement element, @NotNull ConfigurationContext context) {
    // A context created from an existing configuration of this producer's type is accepted without
    // any package lookup.
    RunConfiguration contextRunConfiguration = context.getOriginalConfiguration(getConfigurationType());
    if (contextRunConfiguration != null && contextRunConfiguration.getType().equals(getConfigurationType())) {
      return true;
    }

    return JSTestRunnerManager.getInstance().findProducers(element).contains(this);
  }

  @NotNull
  NodePackageDescriptor getTestRunnerPackageDescriptor() {
    return myTestRunnerPackageDescriptor;
  }

  @NotNull
  NodePackageDescriptor getStopPackageDescriptor() {
    return myStopPackageDescriptor;
  }

  /**
   * Finds the nearest package.json above contextFilePath and returns its parent directory,
   * or the directory of contextFilePath if no such file was found.
   * Returns {@link ProjectUtil#guessProjectDir(Project)} if that directory cannot be resolved.
   */
  @Nullable
  public static VirtualFile guessWorkingDirectory(@NotNull Project project, @NotNull String contextFilePath) {
    String dirPath = PathUtil.getParentPath(contextFilePath);
    // Covers paths with no parent part, such as a bare file name; these fall back to the guessed
    // project directory.
    if (StringUtil.isEmptyOrSpaces(dirPath)) {
      return ProjectUtil.guessProjectDir(project);
    }
    VirtualFile dir = LocalFileSystem.getInstance().findFileByPath(dirPath);
    if (dir == null) {
      return ProjectUtil.guessProjectDir(project);
    }
    Ref<VirtualFile> result = Ref.create();
    // The callback stores the file it receives and returns false, which asks the walk to stop at
    // that first file.
    PackageJsonUtil.processUpPackageJsonFiles(project, dir, (file) -> {
      result.set(file);
      return false;
    });
    VirtualFile packageJson = result.get();
    VirtualFile parent = packageJson == null ? null : packageJson.getParent();
    // For "/p/app/src/a.test.js" with only "/p/app/package.json" present, the result is "/p/app";
    // with no package.json found, it is "/p/app/src".
    return ObjectUtils.notNull(parent, dir);
  }

  public static boolean hasTestScript(@NotNull Project project, @NotNull VirtualFile packageJson, @NotNull PackageJsonData data) {
    // Checking the top-level properties first avoids fetching the script structure when there is
    // no scripts block.
    if (!data.getTopLevelProperties().contains("scripts")) return false;
    try {
      NpmScriptsStructure structure = NpmScriptsService.getInstance(project).fetchBuildfileStructure(packageJson);
      return structure.getTaskNames().contains("test");
    }
    catch (JsbtTaskFetchException exception) {
      // A failed fetch is treated as having no test script rather than being passed on to the
      // caller.
      return false;
    }
  }
}

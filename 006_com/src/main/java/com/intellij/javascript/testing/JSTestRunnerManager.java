/*
 * Decides which JavaScript test run configuration producers apply to a PSI element by looking at
 * the npm packages around its directory. findProducers maps the element to a directory and caches
 * the answer there, recomputing it when the node_modules tracker or the package.json modification
 * tracker changes. The computation first walks up package.json files, looking for a producer's
 * runner package declared as a dependency. Only if none matched does it walk up node_modules
 * directories, looking for the runner installed on disk. In both passes a producer is dropped
 * where its stop package is also present, and the registered producer list is fetched lazily, only
 * once a package.json or node_modules directory is actually visited.
 */
package com.intellij.javascript.testing;

import com.intellij.execution.actions.RunConfigurationProducer;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.library.NodeModulesDirectoryManager;
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager;
import com.intellij.javascript.nodejs.util.NodePackageDescriptor;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTestRunnerManager {

  /**
   * Key under which each directory holds its computed producer set.
   */
  private static final Key<CachedValue<Set<JsTestRunConfigurationProducer<?>>>> KEY =
    Key.create(JsTestRunConfigurationProducer.class.getSimpleName());

  /**
   * Stateless singleton; all state lives in the per-directory cache.
   */
  private final static JSTestRunnerManager INSTANCE = new JSTestRunnerManager();

  public static @NotNull JSTestRunnerManager getInstance() {
    return INSTANCE;
  }

  private static @NotNull Set<JsTestRunConfigurationProducer<?>> findTestRunnerAsDirectDependency(
    @NotNull Project project,
    @NotNull VirtualFile fileOrDir,
    @NotNull NotNullLazyValue<@NotNull List<JsTestRunConfigurationProducer<?>>> allProducers) {
    // The callback always returns true, so every package.json up the tree is visited and matches
    // from all of them accumulate; the set keeps a producer found in several files only once.
    Set<JsTestRunConfigurationProducer<?>> producers = new HashSet<>(1);
    PackageJsonUtil.processUpPackageJsonFiles(project, fileOrDir, packageJson -> {
      PackageJsonData data = PackageJsonData.getOrCreate(packageJson);
      for (JsTestRunConfigurationProducer<?> producer : allProducers.getValue()) {
        // A producer counts when its runner package is declared and its stop package is not, both
        // checked against the same package.json.
        if (isAnyPackageDeclared(data, producer.getTestRunnerPackageDescriptor())
            && !isAnyPackageDeclared(data, producer.getStopPackageDescriptor())) {
          producers.add(producer);
        }
      }
      return true;
    });
    return producers;
  }

  private static boolean isAnyPackageDeclared(
    @NotNull PackageJsonData data, @NotNull NodePackageDescriptor pkgDescriptor
  ) {
    // Returns true on the first listed name that is a dependency of any type, provided its paired
    // dependency, when the descriptor names one, is declared too; a name with pair X counts only
    // if X also appears, a name with no pair counts alone.
    for (String packageName : pkgDescriptor.getPackageNames()) {
      if (data.isDependencyOfAnyType(packageName)) {
        final String dependency = pkgDescriptor.getDependencyByPackageName(packageName);
        if (dependency == null || data.isDependencyOfAnyType(dependency)) {
          return true;
        }
      }
    }
    return false;
  }

  private static @NotNull Set<JsTestRunConfigurationProducer<?>> findTestRunnerAsIndirectDependency(
    @NotNull Project project,
    @NotNull VirtualFile fileOrDir,
    @NotNull NotNullLazyValue<@NotNull List<JsTestRunConfigurationProducer<?>>> allProducers) {
    Set<JsTestRunConfigurationProducer<?>> result = new HashSet<>(1);
    // Same rule as the package.json pass, but against packages installed in each node_modules
    // directory up the tree, again visiting all of them.
    NodeModuleSearchUtil.processUpNodeModulesDirs(project, fileOrDir, nodeModulesDir -> {
      for (JsTestRunConfigurationProducer<?> producer : allProducers.getValue()) {
        if (isAnyPackageInstalled(nodeModulesDir, producer.getTestRunnerPackageDescriptor())
            && !isAnyPackageInstalled(nodeModulesDir, producer.getStopPackageDescriptor())) {
          result.add(producer);
        }
      }
      return true;
    });
    return result;
  }

  private static boolean isAnyPackageInstalled(
    @NotNull VirtualFile nodeModulesDir,
    @NotNull NodePackageDescriptor packageDescriptor
  ) {
    for (String packageName : packageDescriptor.getPackageNames()) {
      if (isPackageInstalled(nodeModulesDir, packageName)) {
        final String dependency = packageDescriptor.getDependencyByPackageName(packageName);
        if (dependency == null || isPackageInstalled(nodeModulesDir, dependency)) {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean isPackageInstalled(@NotNull VirtualFile nodeModulesDir, @NotNull String packageName) {
    // A scoped name such as "@scope/pkg" resolves as a nested relative path; a match counts only
    // if it is a valid directory, so a plain file of that name is ignored.
    final VirtualFile packageDir = nodeModulesDir.findFileByRelativePath(packageName);
    return packageDir != null && packageDir.isDirectory() && packageDir.isValid();
  }

  public boolean isTestRunnerAvailableFor(@NotNull PsiElement element) {
    return !findProducers(element).isEmpty();
  }

  /**
   * Non-directory elements are mapped to the directory of their containing file, so every file in
   * one directory shares one answer.
   */
  public @NotNull Set<JsTestRunConfigurationProducer<?>> findProducers(@NotNull PsiElement psiElement) {
    PsiDirectory directory;
    if (psiElement instanceof PsiDirectory) {
      directory = (PsiDirectory)psiElement;
    }
    else {
      PsiFile file = psiElement.getContainingFile();
      directory = file != null ? file.getContainingDirectory() : null;
    }
    // Elements with no containing file or directory get an empty set, and nothing is cached for
    // them.
    if (directory == null) {
      return Collections.emptySet();
    }
    // The cached set is invalidated when either tracker changes, i.e. after node_modules or
    // package.json edits.
    return CachedValuesManager.getCachedValue(directory, KEY, () -> {
      Project project = directory.getProject();
      Set<JsTestRunConfigurationProducer<?>> producers = findProducers(project, PsiUtilCore.getVirtualFile(directory));
      return new CachedValueProvider.Result<>(
        producers,
        NodeModulesDirectoryManager.getInstance(project).getNodeModulesDirChangeTracker(),
        PackageJsonFileManager.getInstance(project).getModificationTracker()
      );
    });
  }

  private static @NotNull Set<JsTestRunConfigurationProducer<?>> findProducers(
    @NotNull Project project,
    @Nullable VirtualFile fileOrDir
  ) {
    // A directory with no virtual file yields the empty set without searching.
    Set<JsTestRunConfigurationProducer<?>> producers = Collections.emptySet();
    if (fileOrDir != null) {
      NotNullLazyValue<@NotNull List<JsTestRunConfigurationProducer<?>>> allProducers =
        NotNullLazyValue.createValue(JSTestRunnerManager::getAllProducers);
      producers = findTestRunnerAsDirectDependency(project, fileOrDir, allProducers);
      // The node_modules pass runs only when no package.json declared a runner, so declared
      // dependencies take priority over merely installed ones.
      if (producers.isEmpty()) {
        producers = findTestRunnerAsIndirectDependency(project, fileOrDir, allProducers);
      }
    }
    return producers;
  }

  @NotNull
  static List<JsTestRunConfigurationProducer<?>> getAllProducers() {
    return ContainerUtil.filterIsInstance(
        RunConfigurationProducer.EP_NAME.getExtensionList(),
        JsTestRunConfigurationProducer.class);
  }
}

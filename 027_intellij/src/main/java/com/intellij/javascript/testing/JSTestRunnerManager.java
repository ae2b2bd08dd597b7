/*
 * Decides which JavaScript test runner producers apply to a PSI element by inspecting the
 * package.json files and node_modules directories above the element's directory. Producers come
 * from the run configuration producer extension list, filtered once when the class loads. Declared
 * dependencies are checked first, and installed packages are consulted only when no declared match
 * exists. Results are cached per PsiDirectory and recomputed when node_modules directories or
 * package.json files change.
 */
package com.intellij.javascript.testing;

import com.intellij.execution.actions.RunConfigurationProducer;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.library.NodeModulesDirectoryManager;
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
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

/**
 * Finds test runner run configuration producers applicable to PSI elements.
 */
public class JSTestRunnerManager {
  /**
   * Read once at class initialization, so this list does not reflect extension list changes made
   * afterwards.
   */
  private static final List<JsTestRunConfigurationProducer> TEST_RUNNER_PRODUCERS = ContainerUtil.filterIsInstance(
    RunConfigurationProducer.EP_NAME.getExtensionList(),
    JsTestRunConfigurationProducer.class);
  /**
   * Key under which each PsiDirectory stores its cached producer set.
   */
  private static final Key<CachedValue<Set<JsTestRunConfigurationProducer<?>>>> KEY = Key.create(
    JsTestRunConfigurationProducer.class.getSimpleName());
  private static final JSTestRunnerManager INSTANCE = new JSTestRunnerManager();

  @NotNull
  public static JSTestRunnerManager getInstance() {
    return INSTANCE;
  }

  @NotNull
  private static Set<JsTestRunConfigurationProducer<?>> findTestRunnerAsDirectDependency(@NotNull Project project,
                                                                                        @NotNull VirtualFile fileOrDir) {
    // Returning true from the processor keeps the walk going, so matches from every package.json
    // up the tree are collected together, not just from the nearest one.
    Set<JsTestRunConfigurationProducer<?>> producers = new HashSet<>(1);
    PackageJsonUtil.processUpPackageJsonFiles(project, fileOrDir, (VirtualFile packageJson) -> {
      PackageJsonData data = PackageJsonData.getOrCreate(packageJson);
      for (JsTestRunConfigurationProducer<?> producer : TEST_RUNNER_PRODUCERS) {
        // A producer counts only when one of its runner packages is declared and none of its stop
        // packages is declared in the same package.json; an empty stop list never excludes it.
        if (hasAnyDependency(data, producer.getTestRunnerPackageNames()) &&
            !hasAnyDependency(data, producer.getStopPackageNames())) {
          producers.add(producer);
        }
      }
      return true;
    });

    return producers;
  }

  /**
   * Stops at the first name the package.json declares as a dependency of any type; an empty list
   * yields false.
   */
  private static boolean hasAnyDependency(@NotNull PackageJsonData data, @NotNull List<String> dependencies) {
    for (String dependency : dependencies) {
      if (data.isDependencyOfAnyType(dependency)) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  private static Set<JsTestRunConfigurationProducer<?>> findTestRunnerAsIndirectDependency(@NotNull Project project,
                                                                                           @NotNull VirtualFile fileOrDir) {
    Set<JsTestRunConfigurationProducer<?>> result = new HashSet<>(1);

    // Same accumulation as the direct search, but each node_modules directory up the tree is
    // checked for installed package folders instead of declarations.
    NodeModuleSearchUtil.processUpNodeModulesDirs(project, fileOrDir, (VirtualFile nodeModulesDir) -> {
      for (JsTestRunConfigurationProducer<?> producer : TEST_RUNNER_PRODUCERS) {
        if (isAnyPackageInstalled(nodeModulesDir, producer.getTestRunnerPackageNames()) &&
            !isAnyPackageInstalled(nodeModulesDir, producer.getStopPackageNames())) {
          result.add(producer);
        }
      }

      return true;
    });

    return result;
  }

  private static boolean isAnyPackageInstalled(@NotNull VirtualFile nodeModulesDir, @NotNull List<String> packageNames) {
    for (String packageName : packageNames) {
      VirtualFile packageDir = nodeModulesDir.findFileByRelativePath(packageName);
      // A name counts as installed only if it resolves to a valid directory; a plain file with
      // that name is ignored.
      if (packageDir != null && packageDir.isDirectory() && packageDir.isValid()) {
        return true;
      }
    }

    return false;
  }

  public boolean isTestRunnerAvailableFor(@NotNull PsiElement element) {
    return !findProducers(element).isEmpty();
  }

  /**
   * @return Test runner producers whose packages are declared as dependencies in a {@code package.json} in the element's
   * directory or any upper directory, or, if there are none, installed in a {@code node_modules} in any upper directory.
   * @param psiElement Code under test to find test runners for
   */
  @NotNull
  public Set<JsTestRunConfigurationProducer<?>> findProducers(@NotNull PsiElement psiElement) {
    // A directory element is used as is; any other element is mapped to the directory of its
    // containing file.
    PsiDirectory directory;
    if (psiElement instanceof PsiDirectory) {
      directory = (PsiDirectory)psiElement;
    }
    else {
      PsiFile file = psiElement.getContainingFile();
      directory = file != null ? file.getContainingDirectory() : null;
    }

    // Elements with no containing file, or files with no containing directory, get an empty set
    // without touching the cache.
    if (directory == null) {
      return Collections.emptySet();
    }

    // The computed set is reused for this directory until either tracker reports a change, so
    // edits to package.json files or node_modules directories cause a fresh lookup.
    return CachedValuesManager.getCachedValue(directory, KEY, () -> {
      final Project project = directory.getProject();
      Set<JsTestRunConfigurationProducer<?>> producers = findProducers(project, PsiUtilCore.getVirtualFile(directory));

      return new CachedValueProvider.Result<>(producers,
                                              NodeModulesDirectoryManager.getInstance(project).getNodeModulesDirChangeTracker(),
                                              PackageJsonFileManager.getInstance(project).getModificationTracker());
    });
  }

  @NotNull
  private static Set<JsTestRunConfigurationProducer<?>> findProducers(@NotNull Project project, @Nullable VirtualFile fileOrDir) {
    // A directory with no backing virtual file yields the empty set. The indirect search runs only
    // when no package.json declares a matching runner, so installed packages never add to a
    // declared match.
    Set<JsTestRunConfigurationProducer<?>> producers = Collections.emptySet();
    if (fileOrDir != null) {
      producers = findTestRunnerAsDirectDependency(project, fileOrDir);
      if (producers.isEmpty()) {
        producers = findTestRunnerAsIndirectDependency(project, fileOrDir);
      }
    }
    return producers;
  }
}

/*
 * Works out which JavaScript test runner producers apply to a PSI element, through a single shared
 * instance. It looks first at the dependencies declared in every package.json above the element's
 * directory. Only when none match does it look at the packages installed in the node_modules
 * folders above it. A producer is chosen when one of its runner packages is found and none of its
 * stop packages is. The answer is cached on each directory and recomputed when node_modules
 * folders or package.json files change.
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
   * The registered run configuration producers are filtered to the test runner kind once, when the
   * class is loaded, and shared by both searches.
   */
  private static final List<JsTestRunConfigurationProducer> TEST_RUNNER_PRODUCERS
    = ContainerUtil.filterIsInstance(RunConfigurationProducer.EP_NAME.getExtensionList(), JsTestRunConfigurationProducer.class);

  /**
   * The key under which each directory keeps its cached set of matching producers.
   */
  private static final Key<CachedValue<Set<JsTestRunConfigurationProducer<?>>>> KEY
    = Key.create(JsTestRunConfigurationProducer.class.getSimpleName());

  private static final JSTestRunnerManager INSTANCE = new JSTestRunnerManager();

  @NotNull
  public static JSTestRunnerManager getInstance() {
    //noinspection ConstantConditions
    return INSTANCE;
  }

  @NotNull
  private static Set<JsTestRunConfigurationProducer<?>> findTestRunnerAsDirectDependency(@NotNull Project project,
                                                                                         @NotNull VirtualFile fileOrDir) {
    // A set, so a producer matched by several package.json files on the way up is listed once.
    final Set<JsTestRunConfigurationProducer<?>> producers = new HashSet<>(1);
    // The callback returns true, so the walk does not stop at the first package.json. Matches from
    // every level are added together.
    PackageJsonUtil.processUpPackageJsonFiles(project, fileOrDir, packageJson -> {
      PackageJsonData data = PackageJsonData.getOrCreate(packageJson);
      for (JsTestRunConfigurationProducer<?> producer: TEST_RUNNER_PRODUCERS) {
        // Runner and stop packages are checked against the same package.json. A stop package
        // declared in a parent does not cancel a runner declared in a child.
        if (isAnyPackageDeclared(data, producer.getTestRunnerPackageDescriptor()) &&
            !isAnyPackageDeclared(data, producer.getStopPackageDescriptor())) {
          producers.add(producer);
        }
      }
      return true;
    });
    return producers;
  }

  private static boolean isAnyPackageDeclared(@NotNull PackageJsonData data, @NotNull NodePackageDescriptor pkgDescriptor) {
    // A name counts only if it is declared and its paired dependency, when the descriptor gives
    // one, is declared too. If name P pairs with D and only P is declared, the loop moves on to
    // the next name.
    for (String packageName : pkgDescriptor.getPackageNames()) {
      if (!data.isDependencyOfAnyType(packageName)) {
        continue;
      }
      String dependency = pkgDescriptor.getDependencyByPackageName(packageName);
      if (dependency != null && !data.isDependencyOfAnyType(dependency)) {
        continue;
      }
      return true;
    }
    return false;
  }

  @NotNull
  private static Set<JsTestRunConfigurationProducer<?>> findTestRunnerAsIndirectDependency(@NotNull Project project,
                                                                                           @NotNull VirtualFile fileOrDir) {
    final Set<JsTestRunConfigurationProducer<?>> result = new HashSet<>(1);
    // As with package.json, returning true lets every node_modules folder up the tree add its
    // matches.
    NodeModuleSearchUtil.processUpNodeModulesDirs(project, fileOrDir, nodeModulesDir -> {
      for (JsTestRunConfigurationProducer<?> producer: TEST_RUNNER_PRODUCERS) {
        if (isAnyPackageInstalled(nodeModulesDir, producer.getTestRunnerPackageDescriptor()) &&
            !isAnyPackageInstalled(nodeModulesDir, producer.getStopPackageDescriptor())) {
          result.add(producer);
        }
      }
      return true;
    });
    return result;
  }

  /**
   * Unlike the declared check, this returns at the first installed name. If that package's paired
   * dependency is missing, the answer is false and later names are not tried.
   */
  private static boolean isAnyPackageInstalled(@NotNull VirtualFile nodeModulesDir, @NotNull NodePackageDescriptor packageDescriptor) {
    for (String packageName: packageDescriptor.getPackageNames()) {
      if (isPackageInstalled(nodeModulesDir, packageName)) {
        String dependency = packageDescriptor.getDependencyByPackageName(packageName);
        return dependency == null || isPackageInstalled(nodeModulesDir, dependency);
      }
    }
    return false;
  }

  private static boolean isPackageInstalled(@NotNull VirtualFile nodeModulesDir, @NotNull String packageName) {
    // The name is resolved as a relative path, so a name containing a slash is looked up as nested
    // folders.
    VirtualFile packageDir = nodeModulesDir.findFileByRelativePath(packageName);
    return packageDir != null && packageDir.isDirectory() && packageDir.isValid();
  }

  public boolean isTestRunnerAvailableFor(@NotNull PsiElement element) {
    return !findProducers(element).isEmpty();
  }

  @NotNull
  public Set<JsTestRunConfigurationProducer<?>> findProducers(@NotNull PsiElement psiElement) {
    final PsiDirectory directory;
    // A directory is used as it is. Any other element falls back to the folder of its file, and
    // with no file or folder the result is an empty set that is not cached.
    if (psiElement instanceof PsiDirectory) {
      directory = (PsiDirectory)psiElement;
    }
    else {
      PsiFile file = psiElement.getContainingFile();
      directory = file != null ? file.getContainingDirectory() : null;
    }
    if (directory == null) {
      return Collections.emptySet();
    }
    // Cached per directory under KEY and dropped when either the node_modules tracker or the
    // package.json tracker changes.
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

  @NotNull
  private static Set<JsTestRunConfigurationProducer<?>> findProducers(@NotNull Project project, @Nullable VirtualFile fileOrDir) {
    Set<JsTestRunConfigurationProducer<?>> producers = Collections.emptySet();
    if (fileOrDir != null) {
      // Declared dependencies take priority. Installed packages are searched only when no
      // package.json up the tree declares a matching runner.
      producers = JSTestRunnerManager.findTestRunnerAsDirectDependency(project, fileOrDir);
      if (producers.isEmpty()) {
        producers = JSTestRunnerManager.findTestRunnerAsIndirectDependency(project, fileOrDir);
      }
    }
    return producers;
  }

}

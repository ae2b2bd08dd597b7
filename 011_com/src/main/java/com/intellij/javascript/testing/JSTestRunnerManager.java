/*
 * Decides which JavaScript test run configuration producers apply to a PSI element by looking at
 * package.json files and node_modules directories around the element's directory. The public
 * findProducers resolves the element to a directory and caches the result on it until node_modules
 * or package.json contents change. The search first collects producers whose runner package is
 * declared in a package.json walking up the tree. Only if none is found does it check packages
 * actually installed in node_modules directories. In both paths a producer qualifies only when one
 * of its runner packages matches and none of its stop packages do.
 */
package com.intellij.javascript.testing;

import com.intellij.execution.actions.RunConfigurationProducer;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.library.NodeModulesDirectoryManager;
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager;
import com.intellij.javascript.nodejs.util.NodePackageDescriptor;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.psi.util.JSProjectUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.Ref;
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
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTestRunnerManager {

  /**
   * Key under which each directory's cached producer set is stored.
   */
  private static final Key<CachedValue<Set<JsTestRunConfigurationProducer<?>>>> KEY = Key.create(JsTestRunConfigurationProducer.class.getSimpleName());

  /**
   * The manager keeps no instance state, so one shared instance serves every caller.
   */
  private static final JSTestRunnerManager INSTANCE = new JSTestRunnerManager();

  @NotNull
  public static JSTestRunnerManager getInstance() {
    return INSTANCE;
  }

  /**
   * First visits every directory from fileOrDir up to the content root and gathers producers from
   * each package.json found, without stopping early. If nothing matched, it continues one level at
   * a time above the last visited directory, stopping at the first match or at a directory holding
   * a .git directory. Example: a file in /p/app/src with content root /p/app and no match checks
   * /p next and stops there if /p/.git exists.
   */
  @NotNull
  private static Set<JsTestRunConfigurationProducer<?>> findTestRunnerAsDirectDependency(@NotNull Project project, @NotNull VirtualFile fileOrDir,
                                                                                         @NotNull NotNullLazyValue<List<JsTestRunConfigurationProducer<?>>> allProducers) {
    Set<JsTestRunConfigurationProducer<?>> result = new HashSet<>(1);
    // A Ref holder lets the lambda record the last visited directory, so the fallback resumes just
    // above it; if no directory was visited it starts from fileOrDir itself or its parent.
    final Ref<VirtualFile> lastCheckedDirRef = Ref.create();
    JSProjectUtil.processDirectoriesUpToContentRoot(project, fileOrDir, dir -> {
      addDeclaredProducers(PackageJsonUtil.findChildPackageJsonFile(dir), allProducers, result);
      lastCheckedDirRef.set(dir);
      return true;
    });

    if (result.isEmpty()) {
      VirtualFile dir = lastCheckedDirRef.get() != null ? lastCheckedDirRef.get().getParent() : fileOrDir.isDirectory() ? fileOrDir : fileOrDir.getParent();
      while (dir != null) {
        addDeclaredProducers(PackageJsonUtil.findChildPackageJsonFile(dir), allProducers, result);
        if (!result.isEmpty() || isProjectRoot(dir)) {
          break;
        }
        dir = dir.getParent();
      }
    }

    return result;
  }

  /**
   * A directory with a .git subdirectory bounds the upward fallback search so it does not climb
   * past the repository.
   */
  private static boolean isProjectRoot(@NotNull VirtualFile dir) {
    return hasChild(dir, ".git", true/*dir*/); //NON-NLS constant from vcs plugin can't be accessed from here
  }

  private static boolean hasChild(@NotNull VirtualFile dir, @NotNull String childName, boolean isDirectory) {
    final VirtualFile child = dir.findChild(childName);
    // Both existence and the requested kind must match, so a plain file named .git does not count
    // here.
    return child != null && child.isDirectory() == isDirectory;
  }

  /**
   * Does nothing when no package.json exists; otherwise adds every producer declared in it to
   * result.
   */
  private static void addDeclaredProducers(@Nullable VirtualFile packageJson,
                                           @NotNull NotNullLazyValue<List<JsTestRunConfigurationProducer<?>>> allProducers,
                                           @NotNull Set<JsTestRunConfigurationProducer<?>> result) {
    if (packageJson == null) {
      return;
    }
    PackageJsonData data = PackageJsonData.getOrCreate(packageJson);
    // The lazy list is computed only on first use, so extensions are not queried when no
    // package.json is found.
    for (JsTestRunConfigurationProducer<?> producer: allProducers.getValue()) {
      if (isDeclaredInPackageJson(data, producer)) {
        result.add(producer);
      }
    }
  }

  /**
   * Every package.json along the walk is checked with this rule, so a stop package declared in one
   * file only excludes the producer for that file.
   */
  public static boolean isDeclaredInPackageJson(@NotNull PackageJsonData data, @NotNull JsTestRunConfigurationProducer<?> producer) {
    // a producer may have several packages to check
    return isAnyPackageDeclared(data, producer.getTestRunnerPackageDescriptor())
           && !isAnyPackageDeclared(data, producer.getStopPackageDescriptor());
  }

  /**
   * A name matches when it is declared as any dependency type and its paired dependency, if the
   * descriptor defines one, is declared too; if the pair is missing, the next name is tried.
   */
  private static boolean isAnyPackageDeclared(@NotNull PackageJsonData data, @NotNull NodePackageDescriptor pkgDescriptor) {
    for (String packageName: pkgDescriptor.getPackageNames()) {
      if (data.isDependencyOfAnyType(packageName)) {
        //noinspection ConstantConditions
        final String dependency = pkgDescriptor.getDependencyByPackageName(packageName);
        if (dependency == null || data.isDependencyOfAnyType(dependency)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The callback always returns true, so all node_modules directories up the tree are visited and
   * their matches combined.
   */
  @NotNull
  private static Set<JsTestRunConfigurationProducer<?>> findTestRunnerAsIndirectDependency(@NotNull Project project,
                                                                                    @NotNull VirtualFile fileOrDir,
                                                                                    @NotNull NotNullLazyValue<List<JsTestRunConfigurationProducer<?>>> allProducers) {
    Set<JsTestRunConfigurationProducer<?>> result = new HashSet<>(1);
    NodeModuleSearchUtil.processUpNodeModulesDirs(project, fileOrDir, dir -> {
      for (JsTestRunConfigurationProducer<?> producer: allProducers.getValue()) {
        if (isAnyPackageInstalled(dir, producer.getTestRunnerPackageDescriptor())
            && !isAnyPackageInstalled(dir, producer.getStopPackageDescriptor())) {
          result.add(producer);
        }
      }
      return true;
    });

    return result;
  }

  /**
   * Unlike isAnyPackageDeclared, the first installed name decides the outcome: if its paired
   * dependency is not installed, the result is false without trying the remaining names.
   */
  private static boolean isAnyPackageInstalled(@NotNull VirtualFile nodeModulesDir, @NotNull NodePackageDescriptor packageDescriptor) {
    for (String packageName : packageDescriptor.getPackageNames()) {
      if (isPackageInstalled(nodeModulesDir, packageName)) {
        //noinspection ConstantConditions
        final String dependency = packageDescriptor.getDependencyByPackageName(packageName);
        return dependency == null || isPackageInstalled(nodeModulesDir, dependency);
      }
    }
    return false;
  }

  private static boolean isPackageInstalled(@NotNull VirtualFile nodeModulesDir, @NotNull String packageName) {
    // A relative path lookup lets scoped names such as @scope/pkg resolve to the nested directory.
    final VirtualFile packageDir = nodeModulesDir.findFileByRelativePath(packageName);
    return packageDir != null && packageDir.isDirectory() && packageDir.isValid();
  }

  public boolean isTestRunnerAvailableFor(@NotNull PsiElement element) {
    return !findProducers(element).isEmpty();
  }

  @NotNull
  public Set<JsTestRunConfigurationProducer<?>> findProducers(@NotNull PsiElement psiElement) {
    // A directory element is used directly; other elements use their containing file's directory.
    PsiDirectory directory = (psiElement instanceof PsiDirectory)
                             ? (PsiDirectory)psiElement
                             : Optional.ofNullable(psiElement.getContainingFile()).map(PsiFile::getContainingDirectory).orElse(null);
    // Elements without a file or directory get an empty set that is not cached.
    if (directory == null) {
      return Collections.emptySet();
    }
    // The value is recomputed only after the node_modules tracker or the package.json tracker
    // changes.
    return CachedValuesManager.getCachedValue(directory, KEY, () -> {
      final Project project = directory.getProject();
      final Set<JsTestRunConfigurationProducer<?>> producers = findProducers(project, PsiUtilCore.getVirtualFile(directory));
      return CachedValueProvider.Result.create(producers,
                                               NodeModulesDirectoryManager.getInstance(project).getNodeModulesDirChangeTracker(),
                                               PackageJsonFileManager.getInstance(project).getModificationTracker());
    });
  }

  /**
   * A null virtual file yields an empty set. The installed-package search runs only when the
   * declared-package search finds nothing, and both share one lazy producer list.
   */
  @NotNull
  private static Set<JsTestRunConfigurationProducer<?>> findProducers(@NotNull Project project, @Nullable VirtualFile fileOrDir) {
    Set<JsTestRunConfigurationProducer<?>> producers = Collections.emptySet();
    if (fileOrDir != null) {
      final NotNullLazyValue<List<JsTestRunConfigurationProducer<?>>> allProducers = NotNullLazyValue.createValue(JSTestRunnerManager::getAllProducers);
      producers = findTestRunnerAsDirectDependency(project, fileOrDir, allProducers);
      if (producers.isEmpty()) {
        producers = findTestRunnerAsIndirectDependency(project, fileOrDir, allProducers);
      }
    }
    return producers;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  @NotNull
  static List<JsTestRunConfigurationProducer<?>> getAllProducers() {
    // The raw cast is needed because filterIsInstance returns a list typed by the raw class, which
    // cannot carry the wildcard type argument.
    return (List)ContainerUtil.filterIsInstance(RunConfigurationProducer.EP_NAME.getExtensionList(), JsTestRunConfigurationProducer.class);
  }
}

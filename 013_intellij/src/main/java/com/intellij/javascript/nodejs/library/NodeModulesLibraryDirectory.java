/*
 * Builds and caches a synthetic library that lists which package directories under one
 * node_modules directory are library roots, and which paths inside them are excluded. getLibrary
 * computes it lazily through createLibrary and doCreateLibrary. Those read the owning package.json
 * plus the package.json of each child workspace through PackageJsonFiles, and fall back to the
 * workspace root's node_modules when a dependency is missing locally. Exclusions come from
 * collectExcludedRoots, plus an optional condition hiding .js files of packages whose sources are
 * excluded. The cached result reflects the workspace links present when it was computed, so later
 * changes apply only after invalidateRoots.
 */
package com.intellij.javascript.nodejs.library;

import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.typescript.psi.TypeScriptExcludeSourcesUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectLocator;
import com.intellij.openapi.roots.SyntheticLibrary;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeModulesLibraryDirectory {

  private static final Logger LOG = Logger.getInstance(NodeModulesLibraryDirectory.class);

  /**
   * Direct children of a dependency with exactly one of these names are excluded; matching is
   * case-sensitive, so "Test" stays indexed.
   */
  private static final Set<String> EXCLUDED_NAMES = ContainerUtil.newHashSet("test", "tests", "spec", "specs", "node_modules");
  /**
   * Only this name and the next one go through the devDependencies check in isDependencyIndexed;
   * every other dependency counts as indexed.
   */
  private static final String TYPESCRIPT_DEPENDENCY = "typescript";
  private static final String ANGULAR_SERVICE_DEPENDENCY = "@angular/language-service";
  @NotNull private final Project myProject;
  @NotNull private final VirtualFile myNodeModulesDir;
  @NotNull private final String myLibraryName;
  /**
   * Counts computations since the last invalidateRoots; a value above one means callers computed
   * again without an invalidation in between, for example two threads that both saw no cached
   * library.
   */
  private final AtomicInteger myLibraryCalcCount = new AtomicInteger(0);
  /**
   * Volatile so a library stored by one thread is visible to others; null means not yet computed
   * or invalidated.
   */
  private volatile SyntheticLibrary myLibrary;
  /**
   * Consulted only for dependencies whose directory is missing from this node_modules.
   */
  @Nullable private NodeModulesLibraryDirectory myWorkspaceRoot;
  /**
   * Directories whose package.json dependencies are merged with this directory's own; duplicates
   * are kept as added.
   */
  private final List<VirtualFile> myChildWorkspaceRoots = ContainerUtil.newArrayList();

  public NodeModulesLibraryDirectory(@NotNull Project project,
                                     @NotNull VirtualFile nodeModulesDir,
                                     @NotNull String libraryName) {
    myProject = project;
    myNodeModulesDir = nodeModulesDir;
    myLibraryName = libraryName;
  }

  @NotNull
  public VirtualFile getNodeModulesDir() {
    return myNodeModulesDir;
  }

  public boolean isForApplicationSourceCode() {
    return NodeModulesDirectoryManager.isForApplicationSourceCode(myNodeModulesDir);
  }

  void setWorkspaceRoot(@Nullable NodeModulesLibraryDirectory workspaceRoot) {
    myWorkspaceRoot = workspaceRoot;
  }

  @NotNull
  public String getLibraryName() {
    return myLibraryName;
  }

  /**
   * Resetting the counter means the next computation is not reported as concurrent.
   */
  public void invalidateRoots() {
    myLibrary = null;
    myLibraryCalcCount.set(0);
  }

  @NotNull
  public SyntheticLibrary getLibrary() {
    // The volatile field is read once so the check and the return use the same value; racing
    // callers may each compute a library, and the last assignment wins.
    SyntheticLibrary library = myLibrary;
    if (library == null) {
      library = createLibrary();
      myLibrary = library;
    }
    return library;
  }

  @NotNull
  private SyntheticLibrary createLibrary() {
    int calcCount = myLibraryCalcCount.incrementAndGet();
    if (calcCount > 1) {
      LOG.warn("Concurrent node_modules roots calculation: " + calcCount);
    }
    return doCreateLibrary();
  }

  @NotNull
  private SyntheticLibrary doCreateLibrary() {
    // The empty library returned here is still cached by getLibrary until invalidateRoots.
    if (!myNodeModulesDir.isValid()) {
      LOG.warn("Invalid " + myNodeModulesDir.getPath());
      return SyntheticLibrary.newImmutableLibrary(Collections.emptySet());
    }
    List<VirtualFile> roots = new ArrayList<>();
    Set<VirtualFile> excludedRoots = new HashSet<>();
    final VirtualFile packageJson = NodeModuleUtil.findPackageJsonByNodeModules(myNodeModulesDir);
    if (packageJson != null && packageJson.isValid()) {
      PackageJsonFiles packageJsonFiles = new PackageJsonFiles(myProject, packageJson, myChildWorkspaceRoots);
      final Set<String> dependencies = packageJsonFiles.getAllDependencies();
      for (String dependency : dependencies) {
        if (!packageJsonFiles.isDependencyIndexed(dependency)) continue;

        // The dependency name is used as a relative path, so a scoped name such as @angular/core
        // resolves to the nested directory.
        VirtualFile dir = myNodeModulesDir.findFileByRelativePath(dependency);
        if (dir != null && dir.isValid() && dir.isDirectory()) {
          roots.add(dir);
          collectExcludedRoots(dir, excludedRoots);
        }
        // HACK: check workspace root node_modules
        else if (myWorkspaceRoot != null) {
          // Reached only when the local directory is absent or not a directory.
          dir = myWorkspaceRoot.getNodeModulesDir().findFileByRelativePath(dependency);
          if (dir != null && dir.isValid() && dir.isDirectory()) {
            roots.add(dir);
            collectExcludedRoots(dir, excludedRoots);
          }
        }
      }
      // @types becomes a root even when it is not a declared dependency, and no excluded roots are
      // collected inside it.
      VirtualFile types = myNodeModulesDir.findChild("@types");
      if (types != null && types.isValid() && types.isDirectory()) {
        roots.add(types);
      }
      // Hands every parsed package.json and its data to the manager as a side effect of computing
      // the library.
      NodeModulesDirectoryManager directoryManager = NodeModulesDirectoryManager.getInstance(myProject);
      for (Pair<VirtualFile, PackageJsonData> pair : packageJsonFiles.myList) {
        directoryManager.setProvidedPackageJsonRoots(pair.first, pair.second);
      }
    }
    else {
      // package.json is missing, we can't exclude dot-directories and EXCLUDED_NAMES from other node_modules directories
      for (VirtualFile child : ObjectUtils.notNull(myNodeModulesDir.getChildren(), VirtualFile.EMPTY_ARRAY)) {
        String name = child.getName();
        // Dot and underscore entries are skipped; every other child, including plain files,
        // becomes a root.
        if (name.startsWith(".")) continue;
        if (name.startsWith("_")) continue;

        roots.add(child);
        collectExcludedRoots(child, excludedRoots);
      }
    }
    // A null condition means no per-file exclusion beyond excludedRoots.
    Condition<VirtualFile> excludeCondition = getExcludeConditionForJSSources(roots);
    return SyntheticLibrary.newImmutableLibrary(roots, excludedRoots, excludeCondition);
  }

  @Nullable
  private Condition<VirtualFile> getExcludeConditionForJSSources(@NotNull List<VirtualFile> roots) {
    if (!TypeScriptExcludeSourcesUtil.isExcludingJSSourcesEnabled()) return null;

    HashSet<VirtualFile> excludeForRoots = ContainerUtil.newHashSet();
    for (VirtualFile root : roots) {
      // @types roots never get their JavaScript sources hidden.
      if ("@types".equals(root.getName())) continue;

      VirtualFile packageJson = findPackageJsonForDependency(root);
      if (packageJson == null) continue;

      PackageJsonData dependency = getPackageJsonDataForDependency(packageJson);
      if (dependency == null || !TypeScriptExcludeSourcesUtil.arePackageSourcesExcluded(myProject, dependency)) continue;

      excludeForRoots.add(root);
    }
    if (excludeForRoots.isEmpty()) return null;

    // Each file is later matched against its nearest ancestor that is a root, so the roots are put
    // in a set.
    final Set<VirtualFile> rootSet = ContainerUtil.newHashSet(roots);
    return file -> {
      if (file.isDirectory()) return false;

      String name = file.getName();
      if (!name.endsWith(".js")) return false;

      VirtualFile parent = file.getParent();
      // For node_modules/foo/lib/a.js the walk stops at node_modules/foo; the file is hidden only
      // if foo's sources are excluded.
      while (parent != null) {
        if (rootSet.contains(parent)) break;
        parent = parent.getParent();
      }
      return parent != null && excludeForRoots.contains(parent);
    };
  }

  void addChildWorkspace(@NotNull VirtualFile childWorkspaceRoot) {
    myChildWorkspaceRoots.add(childWorkspaceRoot);
  }

  private void collectExcludedRoots(@NotNull VirtualFile dependency, @NotNull Set<VirtualFile> excludedRoots) {
    for (VirtualFile child : ObjectUtils.notNull(dependency.getChildren(), VirtualFile.EMPTY_ARRAY)) {
      String name = child.getName();
      if (StringUtil.startsWith(name, ".") || EXCLUDED_NAMES.contains(name)) {
        excludedRoots.add(child);
      }
    }
    // Runs for every root collected from a dependency directory, local or from the workspace root.
    collectExcludedAdditionalMainFiles(dependency, excludedRoots);
  }

  @Nullable
  private PackageJsonData getPackageJsonDataForDependency(@Nullable VirtualFile dependencyPackageJson) {
    if (dependencyPackageJson == null) return null;

    // Parses the dependency's package.json with this project preferred when looking up the owning
    // project.
    return ProjectLocator.computeWithPreferredProject(dependencyPackageJson, myProject,
                                                      () -> PackageJsonUtil.getOrCreateData(dependencyPackageJson));
  }

  @Nullable
  private static VirtualFile findPackageJsonForDependency(@NotNull VirtualFile dependency) {
    return PackageJsonUtil.findChildPackageJsonFile(dependency);
  }

  /**
   * Example: main "index.js", jsnext:main "es/index.js", additional mains ["module.js"]; the
   * preferred entry is es/index.js, and index.js and module.js are excluded when they resolve to
   * files other than it.
   */
  private void collectExcludedAdditionalMainFiles(@NotNull VirtualFile dependency, @NotNull Set<VirtualFile> excludedRoots) {
    PackageJsonData data = getPackageJsonDataForDependency(findPackageJsonForDependency(dependency));
    if (data == null) return;

    Collection<String> additionalMainPaths = data.getAdditionalMains();
    if (additionalMainPaths.isEmpty()) return;

    String preferableMainFile = data.getJsNextMain();
    if (preferableMainFile == null) {
      preferableMainFile = data.getMain();
    }
    // Without a declared main, no alternative entry is excluded.
    if (preferableMainFile == null) return;

    VirtualFile defaultFile = NodeModuleSearchUtil.findMainModuleByPath(dependency, preferableMainFile);
    // If the preferred entry does not resolve, every entry point stays indexed.
    if (defaultFile == null) return;

    List<String> modules = ContainerUtil.newArrayListWithCapacity(additionalMainPaths.size() + 1);
    String main = data.getMain();
    if (main != null) {
      modules.add(main);
    }
    modules.addAll(additionalMainPaths);

    for (String mainToExclude : modules) {
      // Entries equal by text to the preferred path, and blank entries, are never excluded.
      if (!preferableMainFile.equals(mainToExclude) && !StringUtil.isEmptyOrSpaces(mainToExclude)) {

        VirtualFile candidateFile = NodeModuleSearchUtil.findMainModuleByPath(dependency, mainToExclude);
        // The resolved-file comparison catches different paths that reach the same file as the
        // preferred entry.
        if (candidateFile != null && !defaultFile.equals(candidateFile)  && !candidateFile.isDirectory()) {
          excludedRoots.add(candidateFile);
        }
      }
    }
  }

  /**
   * Holds the parsed package.json files of a node_modules directory's owner and its child
   * workspaces, answering which dependencies to index.
   */
  private static class PackageJsonFiles {

    private final List<Pair<VirtualFile, PackageJsonData>> myList;

    private PackageJsonFiles(@NotNull Project project, @NotNull VirtualFile packageJson, @NotNull List<VirtualFile> childWorkspaceRoots) {
      // The owner's package.json is always first, followed by child workspaces in the order they
      // were added.
      List<VirtualFile> packageJsonFiles = ContainerUtil.newArrayListWithCapacity(1 + childWorkspaceRoots.size());
      packageJsonFiles.add(packageJson);
      for (VirtualFile workspaceRoot : childWorkspaceRoots) {
        if (workspaceRoot.isValid()) {
          // Invalid workspace directories and those without a package.json contribute nothing.
          ContainerUtil.addIfNotNull(packageJsonFiles, PackageJsonUtil.findChildPackageJsonFile(workspaceRoot));
        }
      }
      myList = ContainerUtil.map(packageJsonFiles, file -> {
        PackageJsonData data = ProjectLocator.computeWithPreferredProject(file, project, () -> PackageJsonUtil.getOrCreateData(file));
        return Pair.create(file, data);
      });
    }

    @NotNull
    public Set<String> getAllDependencies() {
      // With one file its set is returned directly; otherwise the sets are merged, so a dependency
      // declared by several workspaces appears once.
      if (myList.size() == 1) {
        return myList.get(0).second.getAllDependencies();
      }
      Set<String> dependencies = new HashSet<>();
      for (Pair<VirtualFile, PackageJsonData> pair : myList) {
        dependencies.addAll(pair.second.getAllDependencies());
      }
      return dependencies;
    }

    public boolean isDependencyIndexed(@NotNull String dependencyName) {
      // typescript and the angular language service are indexed only when some package.json depends on them outside devDependencies
      if (TYPESCRIPT_DEPENDENCY.equals(dependencyName) || ANGULAR_SERVICE_DEPENDENCY.equals(dependencyName)) {
        // One file declaring it outside devDependencies is enough; if every file lists typescript
        // only under devDependencies, it is not indexed.
        for (Pair<VirtualFile, PackageJsonData> pair : myList) {
          if (pair.second.isDependencyOfAnyTypeExcludeDev(dependencyName)) {
            return true;
          }
        }
        return false;
      }
      return true;
    }
  }
}

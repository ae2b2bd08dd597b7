/*
 * Builds and caches the immutable synthetic library that decides which files under one
 * node_modules directory get indexed. When a package.json owns the directory, roots come from the
 * dependencies it declares, those of child workspace package.json files, and those of @types
 * packages. Otherwise every visible child becomes a root. Roots are then widened with
 * typings-bearing transitive dependencies, and test, build and redundant main-file paths are
 * excluded, along with a filename filter for sources. The library is cleared by invalidateRoots
 * and rebuilt lazily by the next getLibrary call, and setWorkspaceRoot supplies the fallback
 * directory for hoisted dependencies.
 */
package com.intellij.javascript.nodejs.library;

import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.modules.NodeModulesIndexableFileNamesProvider;
import com.intellij.lang.typescript.psi.TypeScriptExcludeUtil;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectLocator;
import com.intellij.openapi.roots.SyntheticLibrary;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.registry.RegistryValue;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VFileProperty;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Stack;
import com.intellij.util.indexing.FileBasedIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NodeModulesLibraryDirectory {
  private static final Logger LOG = Logger.getInstance(NodeModulesLibraryDirectory.class);
  /**
   * Child names excluded from every root by collectExcludedRoots without further checks, nested
   * node_modules included.
   */
  private static final Set<String> EXCLUDED_NAMES = ContainerUtil.newHashSet("test", "tests", "spec", "specs", "node_modules");
  /**
   * Build output folders are excluded unless main or jsnext:main points into them, the package has
   * typings, or an index.d.ts sits beside them.
   */
  private static final Set<String> BUILD_DIR_NAMES = ContainerUtil.newHashSet("dist", "build", "built");
  /**
   * As direct dependencies these are kept only when isDependencyOfAnyTypeExcludeDev reports them
   * for some package.json, and they are never followed during the transitive typings walk.
   */
  private static final @NotNull Set<String> DEV_DEPENDENCIES_TO_EXCLUDE = ContainerUtil.immutableSet(
    "typescript", "@angular/language-service", "babel-cli", "prettier"
  );

  /**
   * When a file of this name sits next to node_modules, the directory is not treated as
   * application source.
   */
  private static final String PNPM_WORKSPACE_YAML_FILENAME = "pnpm-workspace.yaml";

  /**
   * When enabled, every symlinked dependency root is indexed without checking where the link
   * points.
   */
  public static final RegistryValue INDEX_DIRECT_DEPS_SYMLINKS =
    Registry.get("node_modules.index.direct.dependency.symlink");

  private final Project myProject;
  private final VirtualFile myNodeModulesDir;
  private final String myLibraryName;
  /**
   * Counts createLibrary calls since the last invalidation; a value above one means several
   * threads built the library at once, which is only logged.
   */
  private final AtomicInteger myLibraryCalcCount = new AtomicInteger(0);

  /**
   * Null means not yet computed or invalidated; volatile so a library built on one thread is seen
   * by others.
   */
  private volatile SyntheticLibrary myLibrary;
  /**
   * Its node_modules directory is searched for dependencies that are missing locally, for example
   * because they were hoisted.
   */
  private @Nullable NodeModulesLibraryDirectory myWorkspaceRoot;
  /**
   * Workspace directories whose package.json dependencies are merged with this directory's own
   * when roots are computed.
   */
  private final List<VirtualFile> myChildWorkspaceRoots = new ArrayList<>();
  private NodeModulesDirectoryManager myDirectoryManager;

  public NodeModulesLibraryDirectory(@NotNull Project project,
                                     @NotNull VirtualFile nodeModulesDir,
                                     @NotNull String libraryName) {
    myProject = project;
    myNodeModulesDir = nodeModulesDir;
    myLibraryName = libraryName;
  }

  public @NotNull VirtualFile getNodeModulesDir() {
    return myNodeModulesDir;
  }

  public boolean isForApplicationSourceCode() {
    return isForApplicationSourceCode(myNodeModulesDir);
  }

  /**
   * True only when no package.json owns the directory and the parent has no pnpm-workspace.yaml
   * file; a directory with that name does not count, because findChild requires a non-directory
   * here.
   */
  static boolean isForApplicationSourceCode(@NotNull VirtualFile nodeModulesDir) {
    return NodeModuleUtil.findPackageJsonByNodeModules(nodeModulesDir) == null
           && findChild(nodeModulesDir.getParent(), PNPM_WORKSPACE_YAML_FILENAME, false) == null;
  }

  private static @Nullable VirtualFile findChild(@Nullable VirtualFile parent,
                                                 @NotNull String childName, boolean directory) {
    // The parent can be null for a directory at the file system root, which simply yields no
    // child.
    VirtualFile child = parent != null ? parent.findChild(childName) : null;
    return child != null && child.isValid() && child.isDirectory() == directory ? child : null;
  }

  void setWorkspaceRoot(@Nullable NodeModulesLibraryDirectory workspaceRoot) {
    myWorkspaceRoot = workspaceRoot;
  }

  public @NotNull String getLibraryName() {
    return myLibraryName;
  }

  /**
   * Also resets the counter, so the next rebuild is not reported as concurrent.
   */
  public void invalidateRoots() {
    myLibrary = null;
    myLibraryCalcCount.set(0);
  }

  /**
   * Check-then-set without a lock: two threads may both build a library, and the later write is
   * the one kept.
   */
  public @NotNull SyntheticLibrary getLibrary() {
    SyntheticLibrary library = myLibrary;
    if (library == null) {
      library = createLibrary();
      myLibrary = library;
    }
    return library;
  }

  private @NotNull SyntheticLibrary createLibrary() {
    int calcCount = myLibraryCalcCount.incrementAndGet();
    if (calcCount > 1) {
      LOG.debug("Concurrent node_modules roots calculation: " + calcCount);
    }
    return doCreateLibrary();
  }

  private @NotNull SyntheticLibrary doCreateLibrary() {
    // An invalid directory yields an empty library, which stays cached until invalidateRoots is
    // called.
    if (!myNodeModulesDir.isValid()) {
      LOG.warn("Invalid " + myNodeModulesDir.getPath());
      return SyntheticLibrary.newImmutableLibrary(Collections.emptyList());
    }

    Set<VirtualFile> roots;
    VirtualFile packageJson = NodeModuleUtil.findPackageJsonByNodeModules(myNodeModulesDir);
    if (packageJson != null && packageJson.isValid()) {
      PackageJsonFiles packageJsonFiles = new PackageJsonFiles(myProject, packageJson, myChildWorkspaceRoots);
      roots = getIndexableModuleRoots(packageJsonFiles);
      // Registers each package.json with the directory manager, including those of child
      // workspaces.
      for (Pair<VirtualFile, PackageJsonData> pair : packageJsonFiles.myList) {
        getDirectoryManager().setProvidedPackageJsonRoots(pair.first, pair.second);
      }
    }
    else {
      roots = new HashSet<>();
      for (VirtualFile child : ObjectUtils.notNull(myNodeModulesDir.getChildren(), VirtualFile.EMPTY_ARRAY)) {
        String name = child.getName();
        // Without a package.json, hidden and underscore-prefixed entries such as ".bin" are
        // skipped and every other child becomes a root.
        if (!name.startsWith(".") && !name.startsWith("_")) {
          roots.add(child);
        }
      }
    }

    // Snapshot taken before TS-only roots are added, so the exclude condition can tell direct
    // typings roots from indirect ones.
    Set<VirtualFile> directRoots = new HashSet<>(roots);
    Set<VirtualFile> tsOnlyRoots = collectTsOnlyRoots(roots);
    roots.addAll(tsOnlyRoots);

    final Set<VirtualFile> excludedRoots = new HashSet<>();
    // Exclusions are computed for every root, including typings packages added by
    // collectTsOnlyRoots.
    roots.forEach(root -> collectExcludedRoots(root, excludedRoots));

    return SyntheticLibrary.newImmutableLibrary(new ArrayList<>(roots),
                                                excludedRoots,
                                                getExcludeConditionForNonTsSources(roots, directRoots, tsOnlyRoots));
  }

  private @NotNull Set<VirtualFile> getIndexableModuleRoots(@NotNull PackageJsonFiles packageJsonFiles) {
    // Drops the listed dev tools unless some package.json declares them outside dev dependencies.
    Collection<String> indexableDependencies = ContainerUtil.filter(packageJsonFiles.getAllDependencies(), packageJsonFiles::isDependencyIndexed);
    VirtualFile types = findChild(myNodeModulesDir, "@types", true);
    if (types == null) {
      return toRootFiles(indexableDependencies);
    }

    // Dependencies of each @types package also become roots, so that typings can reach the
    // packages they reference.
    Set<String> typesDependencies = StreamEx.of(types.getChildren())
      .filter(VirtualFile::isValid)
      .map((VirtualFile module) -> getPackageJsonDataForDependency(findPackageJsonForDependency(module)))
      .nonNull()
      .flatMap((PackageJsonData data) -> data.getAllDependencies().stream())
      .toSet();

    Set<VirtualFile> result = new HashSet<>();
    result.addAll(toRootFiles(indexableDependencies));
    result.addAll(toRootFiles(typesDependencies));
    // The @types directory itself is a root, so all typings packages under it are covered.
    result.add(types);
    return result;
  }

  private @NotNull Set<VirtualFile> toRootFiles(@NotNull Collection<String> dependencies) {
    return StreamEx.of(dependencies)
      .map(this::getRootForDependency)
      .nonNull()
      .filter(el -> el.isValid() && el.isDirectory())
      .toSet();
  }

  private @Nullable VirtualFile getRootForDependency(@NotNull String dependency) {
    VirtualFile dir = findDescendantFileByRelativePath(myNodeModulesDir, dependency);
    // A missing or non-directory entry falls back to the workspace root's node_modules; that
    // result skips the symlink check below, and callers such as toRootFiles filter out invalid or
    // non-directory results.
    if (dir == null || !dir.isValid() || !dir.isDirectory()) {
      // dependency is hoisted
      return myWorkspaceRoot != null ? myWorkspaceRoot.getNodeModulesDir().findFileByRelativePath(dependency) : null;
    }
    // A locally found root is still dropped when it is a symlink that shouldIndexLinkedDependency
    // rejects.
    return shouldIndexDependency(dir) ? dir : null;
  }

  private boolean shouldIndexDependency(@NotNull VirtualFile dependencyRoot) {
    if (dependencyRoot.is(VFileProperty.SYMLINK)) {
      if (!shouldIndexLinkedDependency(dependencyRoot)) {
        return false;
      }
      // Marks the accepted symlink for the file index so that its contents are indexed through the
      // link.
      FileBasedIndex.getInstance().setSymlinkIndexingStatus(dependencyRoot, true);
    }
    return true;
  }

  /**
   * A link is kept when the registry flag is on, its target can't be resolved, the target is under
   * some node_modules, or the target lies outside the project's content roots.
   */
  private boolean shouldIndexLinkedDependency(@NotNull VirtualFile linkedDependencyRoot) {
    if (INDEX_DIRECT_DEPS_SYMLINKS.asBoolean()) {
      return true;
    }
    VirtualFile target = linkedDependencyRoot.getCanonicalFile();
    if (target == null) {
      return true;
    }
    if (NodeModuleSearchUtil.findAncestorNodeModulesDir(target) != null) {
      return true;
    }
    return !getDirectoryManager().isUnderContentRoots(target);
  }

  private static @Nullable VirtualFile findDescendantFileByRelativePath(@NotNull VirtualFile root, @NotNull String relPath) {
    int offset = 0;
    VirtualFile result = root;
    while (result != null && offset < relPath.length()) {
      int ind = relPath.indexOf('/', offset + 1);
      if (ind < 0) {
        ind = relPath.length();
      }
      String name = relPath.substring(offset, ind);
      result = result.findChild(name);
      offset = ind + 1;
    }
    // An empty relPath leaves result equal to root, so null is returned instead of the root
    // itself.
    return root.equals(result) ? null : result;
  }

  /**
   * Returns the direct roots whose JS sources the TypeScript settings exclude, plus packages with
   * typings reached depth-first from dependencies of direct packages that have typings;
   * queuedDependencies serves as the visited set.
   */
  private @NotNull Set<VirtualFile> collectTsOnlyRoots(@NotNull Set<VirtualFile> roots) {
    Set<VirtualFile> result = new HashSet<>();

    boolean isExcludingJSSourceEnabled = TypeScriptExcludeUtil.isExcludingJSSourcesEnabled();

    Set<String> directDependencies = new HashSet<>();
    Set<String> queuedDependencies = new HashSet<>();

    for (VirtualFile root : roots) {
      // The @types directory is already a root of its own and has no package.json to read.
      if (NodeModuleUtil.isTypesDir(root)) {
        continue;
      }
      PackageJsonData dependency = getPackageJsonDataForDependency(findPackageJsonForDependency(root));
      if (dependency == null) {
        continue;
      }
      directDependencies.add(dependency.getName());

      if (dependency.hasTypings()) {
        // Only packages that ship typings seed the transitive walk.
        queuedDependencies.addAll(dependency.getAllDependencies());
      }
      if (isExcludingJSSourceEnabled && TypeScriptExcludeUtil.arePackageSourcesExcluded(myProject, dependency)) {
        result.add(root);
      }
    }

    Stack<String> stack = new Stack<>();
    for (String dependency : queuedDependencies) {
      if (!directDependencies.contains(dependency) && !DEV_DEPENDENCIES_TO_EXCLUDE.contains(dependency)) {
        stack.add(dependency);
      }
    }

    // Marking direct and dev-tool names as visited keeps the walk from pushing them later.
    queuedDependencies.addAll(directDependencies);
    queuedDependencies.addAll(DEV_DEPENDENCIES_TO_EXCLUDE);

    while (!stack.isEmpty()) {
      String dependencyName = stack.pop();
      VirtualFile root = getRootForDependency(dependencyName);
      if (root == null || !root.isValid() || !root.isDirectory()) {
        continue;
      }
      PackageJsonData dependencyPackageJsonData = getPackageJsonDataForDependency(findPackageJsonForDependency(root));
      if (dependencyPackageJsonData == null) {
        continue;
      }
      // A package without typings, or without a name, ends the walk along that branch, and its
      // dependencies are not followed.
      if (dependencyPackageJsonData.hasTypings() && dependencyPackageJsonData.getName() != null) {
        if (!dependencyPackageJsonData.getName().startsWith("@types/")) {
          // @types packages are still followed, but they are not added as roots here.
          result.add(root);
        }
        for (String name : dependencyPackageJsonData.getAllDependencies()) {
          if (queuedDependencies.add(name)) {
            stack.add(name);
          }
        }
      }
    }

    return result;
  }

  /**
   * The condition returns true to exclude a file. Directories are excluded only when they are
   * node_modules directories. A file's kind comes from the nearest enclosing root: a typings root
   * gives DIRECT_TYPINGS or INDIRECT_TYPINGS depending on whether it was a direct root, and any
   * other root gives DIRECT.
   */
  private static @NotNull Condition<VirtualFile> getExcludeConditionForNonTsSources(@NotNull Set<VirtualFile> allRoots,
                                                                                    @NotNull Set<VirtualFile> directRoots,
                                                                                    @NotNull Set<VirtualFile> typingRoots) {
    return file -> {
      NodeModulesIndexableFileNamesProvider.DependencyKind dependencyKind;
      if (file.isDirectory()) {
        return NodeModulesDirectoryManager.isNodeModulesDir(file);
      }
      else {
        VirtualFile parent = file.getParent();
        while (parent != null && !allRoots.contains(parent)) parent = parent.getParent();
        // Files under no root are never excluded by this condition.
        if (parent == null) return false;

        if (typingRoots.contains(parent)) {
          dependencyKind = directRoots.contains(parent)
                           ? NodeModulesIndexableFileNamesProvider.DependencyKind.DIRECT_TYPINGS
                           : NodeModulesIndexableFileNamesProvider.DependencyKind.INDIRECT_TYPINGS;
          return !NodeModulesIndexableFileNamesProvider.isIndexableFileName(file.getNameSequence(), dependencyKind);
        }
        else {
          dependencyKind = NodeModulesIndexableFileNamesProvider.DependencyKind.DIRECT;
        }
        return !NodeModulesIndexableFileNamesProvider.isIndexableFileName(file.getNameSequence(), dependencyKind);
      }
    };
  }

  /**
   * The list is only read when the library is built, so later additions take effect after
   * invalidateRoots.
   */
  void addChildWorkspace(@NotNull VirtualFile childWorkspaceRoot) {
    myChildWorkspaceRoots.add(childWorkspaceRoot);
  }

  private void collectExcludedRoots(@NotNull VirtualFile dependency, @NotNull Set<? super VirtualFile> excludedRoots) {
    VirtualFile[] children = ObjectUtils.notNull(dependency.getChildren(), VirtualFile.EMPTY_ARRAY);
    PackageJsonData dependencyPackageJsonData = getPackageJsonDataForDependency(findPackageJsonForDependency(dependency));
    // Keyed by file name, so the lookup for index.d.ts below is a map query.
    Map<String, VirtualFile> nameByFile = ContainerUtil.map2MapNotNull(children, file -> Pair.create(file.getName(), file));
    for (Map.Entry<String, VirtualFile> entry : nameByFile.entrySet()) {
      String name = entry.getKey();
      VirtualFile child = entry.getValue();
      if (EXCLUDED_NAMES.contains(name)) {
        excludedRoots.add(child);
      }
      else if (BUILD_DIR_NAMES.contains(name)) {
        // For example, main "dist/index.js" keeps dist, while main "lib/index.js" with no typings
        // and no index.d.ts excludes it.
        boolean shouldIndexDist = dependencyPackageJsonData != null
                                  &&
                                  (isMainResolvedInsideFolder(dependencyPackageJsonData, name)
                                   || dependencyPackageJsonData.hasTypings() || nameByFile.containsKey("index.d.ts"));
        if (!shouldIndexDist) {
          excludedRoots.add(child);
        }
      }
    }
    if (dependencyPackageJsonData != null) {
      collectExcludedAdditionalMainFiles(dependency, dependencyPackageJsonData, excludedRoots);
    }
  }

  private static boolean isMainResolvedInsideFolder(@NotNull PackageJsonData packageJsonData,
                                                    @NotNull String folderName) {
    String jsNextMain = packageJsonData.getJsNextMain();
    if (jsNextMain != null && startsWithFolder(jsNextMain, folderName)) {
      return true;
    }

    String main = packageJsonData.getMain();
    // A main equal to jsnext:main already failed the check above, so it is not tested again.
    return main != null && !main.equals(jsNextMain) && startsWithFolder(main, folderName);
  }

  /**
   * "./dist/index.js" with "dist" skips "./", matches, and finds '/' at index 6, so it returns
   * true; "dist" alone matches by length; "distribution/x.js" fails because 'r' follows.
   */
  private static boolean startsWithFolder(@NotNull String path, @NotNull String folderName) {
    path = FileUtil.toSystemIndependentName(path);
    int startInd = 0;
    if (path.startsWith("./")) {
      startInd += 2;
    }
    if (StringUtil.startsWith(path, startInd, folderName)) {
      if (folderName.length() + startInd == path.length()) {
        return true;
      }
      return path.charAt(startInd + folderName.length()) == '/';
    }
    return false;
  }

  private @Nullable PackageJsonData getPackageJsonDataForDependency(@Nullable VirtualFile dependencyPackageJson) {
    if (dependencyPackageJson == null) return null;
    // Binds package.json parsing to this project while the token is open; try-with-resources
    // closes it afterwards.
    try (AccessToken ignored = ProjectLocator.runWithPreferredProject(dependencyPackageJson, myProject)) {
      return PackageJsonUtil.getOrCreateData(dependencyPackageJson);
    }
  }

  private static @Nullable VirtualFile findPackageJsonForDependency(@NotNull VirtualFile dependency) {
    return PackageJsonUtil.findChildPackageJsonFile(dependency);
  }

  /**
   * When a package declares additional mains, excludes each one, and the plain main too, if it
   * resolves to a different non-directory file than the preferred entry, which is jsnext:main or
   * else main.
   */
  private static void collectExcludedAdditionalMainFiles(@NotNull VirtualFile dependency,
                                                         @NotNull PackageJsonData dependencyPackageJsonData,
                                                         @NotNull Set<? super VirtualFile> excludedRoots) {
    Collection<String> additionalMainPaths = dependencyPackageJsonData.getAdditionalMains();
    if (additionalMainPaths.isEmpty()) return;

    String preferableMainFile = dependencyPackageJsonData.getJsNextMain();
    if (preferableMainFile == null) {
      preferableMainFile = dependencyPackageJsonData.getMain();
    }
    if (preferableMainFile == null) {
      return;
    }

    VirtualFile preferableMainFileVirtualFile = NodeModuleSearchUtil.findMainModuleByPath(dependency, preferableMainFile);
    // If the preferred entry can't be resolved, nothing is excluded, so no entry point is lost.
    if (preferableMainFileVirtualFile == null) {
      return;
    }

    List<String> modules = new ArrayList<>(additionalMainPaths.size() + 1);
    ContainerUtil.addIfNotNull(modules, dependencyPackageJsonData.getMain());
    modules.addAll(additionalMainPaths);
    for (String mainToExclude : modules) {
      // Blank paths and the preferred path itself are skipped by string comparison before any
      // resolution.
      if (preferableMainFile.equals(mainToExclude) || StringUtil.isEmptyOrSpaces(mainToExclude)) continue;
      VirtualFile mainToExcludeVirtualFile = NodeModuleSearchUtil.findMainModuleByPath(dependency, mainToExclude);
      if (mainToExcludeVirtualFile != null) {
        // A different path resolving to the same file as the preferred entry is kept; directories
        // are never excluded here.
        if (!preferableMainFileVirtualFile.equals(mainToExcludeVirtualFile) && !mainToExcludeVirtualFile.isDirectory()) {
          excludedRoots.add(mainToExcludeVirtualFile);
        }
      }
    }
  }

  /**
   * Looked up lazily and cached without a lock; concurrent callers may each call getInstance.
   */
  private @NotNull NodeModulesDirectoryManager getDirectoryManager() {
    NodeModulesDirectoryManager directoryManager = myDirectoryManager;
    if (directoryManager == null) {
      myDirectoryManager = directoryManager = NodeModulesDirectoryManager.getInstance(myProject);
    }
    return directoryManager;
  }

  /**
   * Pairs this directory's package.json and those of valid child workspace roots with their parsed
   * data; the owning package.json is always first.
   */
  private static final class PackageJsonFiles {
    private final List<Pair<VirtualFile, PackageJsonData>> myList;

    private PackageJsonFiles(@NotNull Project project, @NotNull VirtualFile packageJson,
                             @NotNull List<VirtualFile> childWorkspaceRoots) {
      List<VirtualFile> packageJsonFiles = new ArrayList<>(1 + childWorkspaceRoots.size());
      packageJsonFiles.add(packageJson);
      for (VirtualFile workspaceRoot : childWorkspaceRoots) {
        if (workspaceRoot.isValid()) {
          ContainerUtil.addIfNotNull(packageJsonFiles, PackageJsonUtil.findChildPackageJsonFile(workspaceRoot));
        }
      }
      myList = ContainerUtil.map(packageJsonFiles, file -> {
        try (AccessToken ignored = ProjectLocator.runWithPreferredProject(file, project)) {
          PackageJsonData data = PackageJsonUtil.getOrCreateData(file);
          return Pair.create(file, data);
        }
      });
    }

    public @NotNull Set<String> getAllDependencies() {
      // With a single package.json its set is returned directly instead of being merged into a new
      // one.
      if (myList.size() == 1) {
        return myList.get(0).second.getAllDependencies();
      }
      Set<String> dependencies = new HashSet<>();
      for (Pair<VirtualFile, PackageJsonData> pair : myList) {
        dependencies.addAll(pair.second.getAllDependencies());
      }
      return dependencies;
    }

    /**
     * Names outside the dev-tool list are always indexed; listed ones only when some package.json
     * reports them through isDependencyOfAnyTypeExcludeDev.
     */
    public boolean isDependencyIndexed(@NotNull String dependencyName) {
      if (!DEV_DEPENDENCIES_TO_EXCLUDE.contains(dependencyName)) {
        return true;
      }
      for (Pair<VirtualFile, PackageJsonData> pair : myList) {
        if (pair.second.isDependencyOfAnyTypeExcludeDev(dependencyName)) {
          return true;
        }
      }
      return false;
    }
  }
}

/*
 * Builds and caches the library of indexable roots for one node_modules directory, together with
 * the directories and files to exclude from it. getLibrary computes the result lazily through
 * doCreateLibrary and keeps it in a volatile field until invalidateRoots clears it. The
 * computation starts from the package.json next to node_modules and the package.json files of any
 * child workspaces. It resolves their dependency names to directories here, or else in the
 * workspace root's node_modules, and adds @types and the packages with typings that are reached
 * through them. It then collects excluded build folders, rule-based folders and secondary main
 * files, plus a per-file condition that hides names not indexable under TypeScript rules.
 * setWorkspaceRoot and addChildWorkspace are read only during that computation, so they affect a
 * cached library only after invalidateRoots.
 */
package com.intellij.javascript.nodejs.library;

import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.modules.NodeModulesIndexableFileNamesProvider;
import com.intellij.lang.typescript.psi.TypeScriptExcludeUtil;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NodeModulesLibraryDirectory {
  private static final Logger LOG = Logger.getInstance(NodeModulesLibraryDirectory.class);
  /**
   * Folder names inside a dependency that are excluded unless main or jsnext:main points into them
   * or the package has typings.
   */
  private static final Set<String> BUILD_DIR_NAMES = ContainerUtil.newHashSet("dist", "build", "built");
  /**
   * When true, every symlinked direct dependency is indexed without looking at where the link
   * points.
   */
  public static final RegistryValue INDEX_DIRECT_DEPS_SYMLINKS = Registry.get("node_modules.index.direct.dependency.symlink");
  private final Project myProject;
  private final VirtualFile myNodeModulesDir;
  private final String myLibraryName;
  /**
   * Counts library computations since the last invalidation; a value above one only produces a
   * debug log line about concurrent calculation.
   */
  private final AtomicInteger myLibraryCalcCount = new AtomicInteger(0);
  /**
   * Cached result; null means not yet computed or invalidated by invalidateRoots.
   */
  private volatile SyntheticLibrary myLibrary;
  /**
   * Workspace root whose node_modules is searched when a dependency name does not resolve under
   * this directory; null when there is none.
   */
  @Nullable private NodeModulesLibraryDirectory myWorkspaceRoot;
  /**
   * Child workspace roots whose package.json dependencies are merged with this directory's own
   * when the library is computed.
   */
  private final List<VirtualFile> myChildWorkspaceRoots = new ArrayList<>();
  private final NodeModulesDirectoryManager myDirectoryManager;

  public NodeModulesLibraryDirectory(@NotNull NodeModulesDirectoryManager directoryManager,
                                     @NotNull VirtualFile nodeModulesDir,
                                     @NotNull String libraryName) {
    myProject = directoryManager.getProject();
    myDirectoryManager = directoryManager;
    myNodeModulesDir = nodeModulesDir;
    myLibraryName = libraryName;
  }

  @NotNull
  public VirtualFile getNodeModulesDir() {
    return myNodeModulesDir;
  }

  public boolean isForApplicationSourceCode() {
    return myDirectoryManager.getChecker().isForApplicationSourceCode(myNodeModulesDir);
  }

  @Nullable
  static VirtualFile findChild(@Nullable VirtualFile parent, @NotNull String childName, boolean directory) {
    VirtualFile child = parent != null ? parent.findChild(childName) : null;
    return child != null && child.isValid() && child.isDirectory() == directory ? child : null;
  }

  void setWorkspaceRoot(@Nullable NodeModulesLibraryDirectory workspaceRoot) {
    myWorkspaceRoot = workspaceRoot;
  }

  @NotNull
  public String getLibraryName() {
    return myLibraryName;
  }

  public void invalidateRoots() {
    myLibrary = null;
    myLibraryCalcCount.set(0);
  }

  @NotNull
  public SyntheticLibrary getLibrary() {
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
      LOG.debug("Concurrent node_modules roots calculation: " + calcCount);
    }
    return doCreateLibrary();
  }

  @NotNull
  private SyntheticLibrary doCreateLibrary() {
    // An invalid node_modules directory yields an empty library with no excluded roots.
    if (!myNodeModulesDir.isValid()) {
      LOG.warn("Invalid " + myNodeModulesDir.getPath());
      return SyntheticLibrary.newImmutableLibrary(Collections.emptyList());
    }

    Set<VirtualFile> roots;
    VirtualFile packageJson = NodeModuleUtil.findPackageJsonByNodeModules(myNodeModulesDir);
    // With no usable package.json, roots starts as an empty mutable set so that typings-only roots
    // can still be added below.
    if (packageJson == null || !packageJson.isValid()) {
      roots = new HashSet<>();
    }
    else {
      PackageJsonFiles packageJsonFiles = new PackageJsonFiles(myProject, packageJson, myChildWorkspaceRoots);
      roots = getIndexableModuleRoots(packageJsonFiles);
      // Each parsed package.json is handed to the manager along with its file.
      for (Pair<VirtualFile, PackageJsonData> pair : packageJsonFiles.myList) {
        myDirectoryManager.setProvidedPackageJsonRoots(pair.getFirst(), pair.getSecond());
      }
    }
    // Snapshot taken before typings-only roots are added, so the exclude condition can tell direct
    // typings from indirect ones.
    Set<VirtualFile> directRoots = new HashSet<>(roots);
    Set<VirtualFile> tsOnlyRoots = collectTsOnlyRoots(roots);
    roots.addAll(tsOnlyRoots);
    Set<VirtualFile> excludedRoots = new HashSet<>();
    // Exclusions are gathered for every root, including the typings-only ones added just above.
    roots.forEach(root -> collectExcludedRoots(root, excludedRoots));
    return SyntheticLibrary.newImmutableLibrary(
      new ArrayList<>(roots),
      excludedRoots,
      getExcludeConditionForNonTsSources(roots, directRoots, tsOnlyRoots)
    );
  }

  @NotNull
  private Set<VirtualFile> getIndexableModuleRoots(@NotNull PackageJsonFiles packageJsonFiles) {
    // Only dependency names from the package.json files pass through isDependencyIndexed; names
    // pulled in through @types below are not filtered.
    Collection<String> indexableDependencies = ContainerUtil.filter(packageJsonFiles.getAllDependencies(),
                                                                    packageJsonFiles::isDependencyIndexed);
    VirtualFile types = findChild(myNodeModulesDir, "@types", true);
    // Without an @types folder the roots are just the filtered dependencies.
    if (types == null) {
      return toRootFiles(indexableDependencies);
    }

    // Every valid @types package that has a package.json contributes its own dependencies, and the
    // @types folder itself becomes a root.
    Set<String> typesDependencies = StreamEx.of(types.getChildren())
      .filter(VirtualFile::isValid)
      .map((module) -> getPackageJsonDataForDependency(findPackageJsonForDependency(module)))
      .nonNull()
      .flatMap((data) -> data.getAllDependencies().stream())
      .toSet();
    Set<VirtualFile> result = new HashSet<>();
    result.addAll(toRootFiles(indexableDependencies));
    result.addAll(toRootFiles(typesDependencies));
    result.add(types);
    return result;
  }

  @NotNull
  private Set<VirtualFile> toRootFiles(@NotNull Collection<String> dependencies) {
    // Names that do not resolve, or that resolve to an invalid entry or a plain file, are dropped.
    return StreamEx.of(dependencies)
      .map(this::getRootForDependency)
      .nonNull()
      .filter((el) -> el.isValid() && el.isDirectory())
      .toSet();
  }

  @Nullable
  private VirtualFile getRootForDependency(@NotNull String  dependency) {
    // A name such as "@scope/pkg" is resolved segment by segment under this node_modules. The
    // symlink check applies only to such a local hit. The workspace-root fallback returns whatever
    // it finds, and toRootFiles later filters it.
    VirtualFile dir = findDescendantFileByRelativePath(myNodeModulesDir, dependency);
    if (dir != null && dir.isValid() && dir.isDirectory()) {
      return shouldIndexDependency(dir) ? dir : null;
    }
    else if (myWorkspaceRoot != null) {
      return myWorkspaceRoot.getNodeModulesDir().findFileByRelativePath(dependency);
    }
    return null;
  }

  private boolean shouldIndexDependency(@NotNull VirtualFile dependencyRoot) {
    // Ordinary directories are always indexed; symlinks go through the rules below.
    return !dependencyRoot.is(VFileProperty.SYMLINK) || shouldIndexLinkedDependency(dependencyRoot);
  }

  /**
   * A linked dependency is indexed if the flag is on, the target cannot be resolved, the target
   * lies under some node_modules, or the target is outside the project's content roots. So only a
   * link into project sources is skipped.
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
    return !myDirectoryManager.isUnderContentRoots(target);
  }

  @Nullable
  private static VirtualFile findDescendantFileByRelativePath(@NotNull VirtualFile root, @NotNull String relPath) {
    // Walks the path one child lookup at a time. For "@scope/pkg": offset 0 finds the slash at 6,
    // giving name "@scope" and offset 7. Then no slash is found, so the end is 10, giving "pkg"
    // and offset 11, which ends the loop. A missing segment sets result to null and stops the
    // walk.
    int offset = 0;
    VirtualFile result = root;
    while (result != null && offset < relPath.length()) {
      int separatorInd = relPath.indexOf('/', offset + 1);
      if (separatorInd < 0) {
        separatorInd = relPath.length();
      }
      String name = relPath.substring(offset, separatorInd);
      result = result.findChild(name);
      offset = separatorInd + 1;
    }
    // An empty path leaves result at root, which is reported as null so that a dependency never
    // resolves to the starting folder itself.
    return root.equals(result) ? null : result;
  }

  @NotNull
  private Set<VirtualFile> collectTsOnlyRoots(@NotNull Set<VirtualFile> roots) {
    Set<VirtualFile> result = new HashSet<>();
    boolean isExcludingJSSourceEnabled = TypeScriptExcludeUtil.isExcludingJSSourcesEnabled();
    Set<String> directDependencies = new HashSet<>();
    Set<String> queuedDependencies = new HashSet<>();
    for (VirtualFile root : roots) {
      if (NodeModuleUtil.isTypesDir(root)) {
        continue;
      }

      VirtualFile packageJson = findPackageJsonForDependency(root);
      PackageJsonData dependency = getPackageJsonDataForDependency(packageJson);
      // Roots without a package.json contribute nothing here.
      if (dependency == null) {
        continue;
      }
      String dependencyName = dependency.getName();
      if (dependencyName == null) {
        LOG.info("Name property missing in " + packageJson.getPath());
        continue;
      }
      directDependencies.add(dependencyName);
      if (dependency.hasTypings()) {
        queuedDependencies.addAll(dependency.getAllDependencies());
      }
      queuedDependencies.addAll(NodeModulesIndexingRulesProvider.INSTANCE.getAdditionalInclusions(dependencyName));
      // A direct root joins the result only when JS source exclusion is enabled and applies to
      // this package.
      if (isExcludingJSSourceEnabled && TypeScriptExcludeUtil.arePackageSourcesExcluded(myProject, dependency)) {
        result.add(root);
      }
    }
    Stack<String> stack = new Stack<>();
    for (String dependency : queuedDependencies) {
      // Direct dependencies are not pushed again, nor are names excluded by the
      // indirect-dependency rules.
      if (!directDependencies.contains(dependency) && !NodeModulesIndexingRulesProvider.INSTANCE.isIndirectDependencyExcluded(dependency)) {
        stack.add(dependency);
      }
    }
    // From here queuedDependencies serves as the visited set: add returns false for seen or direct
    // names, so none of them is pushed twice.
    queuedDependencies.addAll(directDependencies);
    while (!stack.isEmpty()) {
      String dependencyName = stack.pop();
      VirtualFile root = getRootForDependency(dependencyName);
      // Names that do not resolve to a valid directory are silently skipped.
      if (root != null && root.isValid() && root.isDirectory()) {
        VirtualFile packageJson = findPackageJsonForDependency(root);
        if (packageJson == null) {
          continue;
        }
        PackageJsonData dependencyPackageJsonData = getPackageJsonDataForDependency(packageJson);
        // Non-null here because the package.json argument is non-null, per the contract on the
        // helper.
        String packageName = dependencyPackageJsonData.getName();
        if (packageName == null) {
          LOG.info("Name property missing in " + packageJson.getPath());
          continue;
        }

        // Rule-given inclusions are followed even for packages without typings, and without the
        // indirect-exclusion check.
        NodeModulesIndexingRulesProvider.INSTANCE.getAdditionalInclusions(packageName).forEach(dependency -> {
          if (queuedDependencies.add(dependency)) {
            stack.add(dependency);
          }
        });

        // Packages without typings are neither added nor expanded. @types/ packages are expanded
        // but not added. Example: if typed b depends on @types/c, b becomes a root, and only the
        // dependencies of @types/c are followed.
        if (!dependencyPackageJsonData.hasTypings()) continue;
        if (!packageName.startsWith("@types/")) {
          result.add(root);
        }
        for (String name : dependencyPackageJsonData.getAllDependencies()) {
          if (!NodeModulesIndexingRulesProvider.INSTANCE.isIndirectDependencyExcluded(name)) {
            if (queuedDependencies.add(name)) {
              stack.add(name);
            }
          }
        }
      }
    }
    return result;
  }

  @NotNull
  private static Condition<VirtualFile> getExcludeConditionForNonTsSources(@NotNull Set<VirtualFile> allRoots,
                                                                           @NotNull Set<VirtualFile> directRoots,
                                                                           @NotNull Set<VirtualFile> typingRoots) {
    // Directories are excluded only when they are nested node_modules folders. A file is matched
    // against the nearest enclosing root and kept if it has none. Typing roots use the
    // DIRECT_TYPINGS or INDIRECT_TYPINGS name rules, chosen by whether the root was direct. Every
    // other root uses the DIRECT rules.
    return file -> {
      if (file.isDirectory()) {
        return NodeModulesDirectoryManager.isNodeModulesDir(file);
      }

      VirtualFile parent = file.getParent();
      // Walks up to the closest ancestor that is itself a root.
      while (parent != null && !allRoots.contains(parent)) {
        parent = parent.getParent();
      }
      if (parent == null) {
        return false;
      }

      if (typingRoots.contains(parent)) {
        return !NodeModulesIndexableFileNamesProvider.isIndexableFileName(
          file.getNameSequence(), directRoots.contains(parent)
                                  ? NodeModulesIndexableFileNamesProvider.DependencyKind.DIRECT_TYPINGS
                                  : NodeModulesIndexableFileNamesProvider.DependencyKind.INDIRECT_TYPINGS);
      }
      return !NodeModulesIndexableFileNamesProvider.isIndexableFileName(
        file.getNameSequence(), NodeModulesIndexableFileNamesProvider.DependencyKind.DIRECT);
    };
  }

  void addChildWorkspace(@NotNull VirtualFile childWorkspaceRoot) {
    myChildWorkspaceRoots.add(childWorkspaceRoot);
  }

  private void collectExcludedRoots(@NotNull VirtualFile dependency, @NotNull Set<? super VirtualFile> excludedRoots) {
    // The package data may be null when the dependency has no package.json, which makes every
    // build folder excluded.
    PackageJsonData dependencyPackageJsonData = getPackageJsonDataForDependency(findPackageJsonForDependency(dependency));
    for (String name : BUILD_DIR_NAMES) {
      VirtualFile child = dependency.findChild(name);
      if (child != null && child.isDirectory()) {
        //keep the build dir if it holds a main from package.json or the package has typings
        boolean shouldIndexDist =
          dependencyPackageJsonData != null &&
          (isMainResolvedInsideFolder(dependencyPackageJsonData, name) || dependencyPackageJsonData.hasTypings());
        if (!shouldIndexDist) {
          excludedRoots.add(child);
        }
      }
    }
    // Extra excluded folders come from the rules provider by package name, or by null without a
    // package.json. Only paths that exist as directories are added.
    StreamEx.of(NodeModulesIndexingRulesProvider.INSTANCE.getExcludedDirs(ObjectUtils.doIfNotNull(dependencyPackageJsonData, PackageJsonData::getName)))
      .map((path) -> findDescendantFileByRelativePath(dependency, path))
      .nonNull()
      .filter(VirtualFile::isDirectory)
      .into(excludedRoots);
    if (dependencyPackageJsonData != null) {
      collectExcludedAdditionalMainFiles(dependency, dependencyPackageJsonData, excludedRoots);
    }
  }

  private static boolean isMainResolvedInsideFolder(@NotNull PackageJsonData packageJsonData, @NotNull String folderName) {
    // jsnext:main is checked first; main is checked only when it differs from it. Example: main
    // "./dist/index.js" with folder "dist" gives true.
    String jsNextMain = packageJsonData.getJsNextMain();
    if (jsNextMain != null) {
      if (startsWithFolder(jsNextMain, folderName)) {
        return true;
      }
    }
    String main = packageJsonData.getMain();
    if (main != null && !main.equals(jsNextMain)) {
      return startsWithFolder(main, folderName);
    }
    return false;
  }

  /**
   * For "./dist/index.js" and "dist", startInd is 2 and the prefix matches; the length 6 differs
   * from 15, and the character at 6 is '/', so the result is true. "distribution/x" fails on 'r'.
   * Exactly "dist" matches by length.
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
      else {
        return path.charAt(startInd + folderName.length()) == '/';
      }
    }
    return false;
  }

  @Contract("!null -> !null; null -> null")
  private PackageJsonData getPackageJsonDataForDependency(@Nullable VirtualFile dependencyPackageJson) {
    if (dependencyPackageJson == null) return null;
    return ProjectLocator.computeWithPreferredProject(dependencyPackageJson, myProject, () -> PackageJsonUtil.getOrCreateData(dependencyPackageJson));
  }

  @Nullable
  private static VirtualFile findPackageJsonForDependency(@NotNull VirtualFile dependency) {
    return PackageJsonUtil.findChildPackageJsonFile(dependency);
  }

  private static void collectExcludedAdditionalMainFiles(@NotNull VirtualFile dependency,
                                                         @NotNull PackageJsonData dependencyPackageJsonData,
                                                         @NotNull Set<? super VirtualFile> excludedRoots) {
    // Excludes main and additional-main files that resolve to a file other than the preferred
    // entry, which is jsnext:main or else main. Example: jsnext:main "es/index.js" and main
    // "lib/index.js" leave lib/index.js excluded when both resolve to different files.
    Collection<String> additionalMainPaths = dependencyPackageJsonData.getAdditionalMains();
    // With no additional mains nothing is excluded, even when main differs from jsnext:main.
    if (additionalMainPaths.isEmpty()) {
      return;
    }
    String preferableMainFile = dependencyPackageJsonData.getJsNextMain();
    if (preferableMainFile == null) {
      preferableMainFile = dependencyPackageJsonData.getMain();
    }
    if (preferableMainFile == null) {
      return;
    }
    VirtualFile defaultFile = NodeModuleSearchUtil.findMainModuleByPath(dependency, preferableMainFile);
    // If the preferred entry does not resolve, no alternative entry is excluded, which leaves the
    // package with its other entry files.
    if (defaultFile == null) {
      return;
    }
    List<String> modules = new ArrayList<>(additionalMainPaths.size() + 1);
    String main = dependencyPackageJsonData.getMain();
    if (main != null) {
      modules.add(main);
    }
    modules.addAll(additionalMainPaths);
    for (String mainToExclude : modules) {
      // Skips the preferred entry string itself and blank entries.
      if (preferableMainFile.equals(mainToExclude) || StringUtil.isEmptyOrSpaces(mainToExclude)) {
        continue;
      }
      VirtualFile candidateFile = NodeModuleSearchUtil.findMainModuleByPath(dependency, mainToExclude);
      if (
        candidateFile == null ||
        defaultFile.equals(candidateFile) ||
        candidateFile.isDirectory()
      ) {
        // Unresolved paths, paths that reach the default file, and directories are not excluded.
        continue;
      }
      excludedRoots.add(candidateFile);
    }
  }

  /**
   * Holds the package.json next to node_modules first, then each valid child workspace's
   * package.json that exists, each paired with its parsed data.
   */
  private static final class PackageJsonFiles {
    private final List<Pair<VirtualFile, PackageJsonData>> myList;

    private PackageJsonFiles(@NotNull Project project,
                             @NotNull VirtualFile packageJson,
                             @NotNull List<VirtualFile> childWorkspaceRoots) {
      List<VirtualFile> packageJsonFiles = new ArrayList<>(1 + childWorkspaceRoots.size());
      packageJsonFiles.add(packageJson);
      for (VirtualFile workspaceRoot : childWorkspaceRoots) {
        if (workspaceRoot.isValid()) {
          ContainerUtil.addIfNotNull(packageJsonFiles, PackageJsonUtil.findChildPackageJsonFile(workspaceRoot));
        }
      }
      myList = ContainerUtil.map(packageJsonFiles, (file) -> ProjectLocator.computeWithPreferredProject(file, project, () -> Pair.create(file, PackageJsonUtil.getOrCreateData(file))));
    }

    @NotNull
    public Set<String> getAllDependencies() {
      // With one file its dependency set is returned as is; otherwise the union over all files is
      // built.
      if (myList.size() == 1) {
        return myList.get(0).getSecond().getAllDependencies();
      }
      else {
        Set<String> dependencies = new HashSet<>();
        for (Pair<VirtualFile, PackageJsonData> pair : myList) {
          dependencies.addAll(pair.getSecond().getAllDependencies());
        }
        return dependencies;
      }
    }

    /**
     * A name is indexed unless the rules exclude it as a dev dependency and no package.json
     * reports it through isDependencyOfAnyTypeExcludeDev.
     */
    public boolean isDependencyIndexed(@NotNull String dependencyName) {
      return !NodeModulesIndexingRulesProvider.INSTANCE.isDevDependencyExcluded(dependencyName) ||
             ContainerUtil.find(myList,
                  (pair) -> pair.getSecond().isDependencyOfAnyTypeExcludeDev(dependencyName)) != null;
    }
  }
}

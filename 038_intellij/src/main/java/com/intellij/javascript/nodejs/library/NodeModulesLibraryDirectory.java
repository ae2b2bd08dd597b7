/*
 * Builds and caches the synthetic library for one node_modules directory: which package
 * directories are indexed, which of their subfolders and alternate entry files are excluded, and a
 * per-file filter that drops non-indexable names. getLibrary builds it on first use and keeps it
 * until invalidateRoots. A build reads the package.json beside node_modules and those of child
 * workspaces registered through addChildWorkspace, resolves dependency names to directories
 * (falling back to the workspace root set by setWorkspaceRoot), adds typed transitive
 * dependencies, and then collects exclusions for every root. Without a package.json, every child
 * not starting with "." or "_" becomes a root. The parsed package.json data is also handed to
 * NodeModulesDirectoryManager.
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
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Customized representation of a node_modules directory entry in the content.
 */
public class NodeModulesLibraryDirectory {
  private static final Logger LOG = Logger.getInstance(NodeModulesLibraryDirectory.class);
  /**
   * Children with these names are excluded from every root, whether file or directory;
   * dot-directories other than ".internal" are excluded as well in collectExcludedRoots.
   */
  private static final Set<String> EXCLUDED_NAMES = ContainerUtil.newHashSet(
    "test", "tests", "spec", "specs", "node_modules");
  /**
   * A build folder is excluded unless main or jsnext main points inside it, the package has
   * typings, or the package root holds index.d.ts.
   */
  private static final Set<String> BUILD_DIR_NAMES = ContainerUtil.newHashSet("dist", "build", "built");
  /**
   * These names are not indexed as direct dependencies unless some package.json passes
   * isDependencyOfAnyTypeExcludeDev for them, and the typed-dependency walk never pushes them.
   */
  private static final Set<String> DEV_DEPENDENCIES_TO_EXCLUDE = ContainerUtil.immutableSet(
    "typescript", "@angular/language-service", "babel-cli", "prettier"
  );
  /**
   * When false, a symlinked direct dependency whose canonical target lies under the project's
   * content roots is not indexed.
   */
  private static final RegistryValue INDEX_DIRECT_DEPS_SYMLINKS = Registry.get("node_modules.index.direct.dependency.symlink");

  private final Project myProject;
  private final VirtualFile myNodeModulesDir;
  private final String myLibraryName;
  /**
   * Counts builds since the last invalidation; a value above one means threads built roots
   * concurrently, which is only logged.
   */
  private final AtomicInteger myLibraryCalcCount = new AtomicInteger(0);

  /**
   * Volatile so a library built on one thread is seen by others; there is no lock, so racing
   * callers may each build one and the last write stays cached.
   */
  private volatile SyntheticLibrary myLibrary;

  /**
   * Its node_modules directory is searched for a dependency that cannot be found under this
   * directory.
   */
  @Nullable
  private NodeModulesLibraryDirectory myWorkspaceRoot;
  /**
   * Roots of child workspaces whose package.json dependencies are merged with this directory's own
   * on the next build.
   */
  private final List<VirtualFile> myChildWorkspaceRoots = new ArrayList<>();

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

  public void invalidateRoots() {
    // Clearing the cache makes the next getLibrary call rebuild roots and exclusions from the
    // current files.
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
    // An invalid directory still yields a non-null empty library, so callers never see null.
    if (!myNodeModulesDir.isValid()) {
      LOG.warn("Invalid " + myNodeModulesDir.getPath());
      return SyntheticLibrary.newImmutableLibrary(Collections.emptySet());
    }

    Set<VirtualFile> roots;

    VirtualFile packageJson = NodeModuleUtil.findPackageJsonByNodeModules(myNodeModulesDir);
    if (packageJson != null && packageJson.isValid()) {
      PackageJsonFiles packageJsonFiles = new PackageJsonFiles(myProject, packageJson, myChildWorkspaceRoots);
      roots = getIndexableModuleRoots(packageJsonFiles);
      NodeModulesDirectoryManager directoryManager = NodeModulesDirectoryManager.getInstance(myProject);
      // Each parsed package.json, root and workspace alike, is registered with the directory
      // manager as a side effect of building.
      for (Pair<VirtualFile, PackageJsonData> pair : packageJsonFiles.myList) {
        directoryManager.setProvidedPackageJsonRoots(pair.first, pair.second);
      }
    }
    else {
      roots = new HashSet<>();
      // getChildren may give null, which is treated as no children.
      VirtualFile[] children = ObjectUtils.notNull(myNodeModulesDir.getChildren(), VirtualFile.EMPTY_ARRAY);
      for (VirtualFile child : children) {
        String name = child.getName();
        if (name.startsWith(".") || name.startsWith("_")) {
          continue;
        }
        roots.add(child);
      }
    }

    // Snapshot taken before typed roots are added, so the exclude condition can tell direct
    // dependencies from transitive ones.
    Set<VirtualFile> directRoots = new HashSet<>(roots);
    Set<VirtualFile> tsOnlyRoots = collectTsOnlyRoots(roots);
    roots.addAll(tsOnlyRoots);
    Set<VirtualFile> excludedRoots = new HashSet<>();
    // Exclusions are collected for every root, including the typed transitive ones just added.
    roots.forEach(root -> collectExcludedRoots(root, excludedRoots));
    return SyntheticLibrary.newImmutableLibrary(roots, excludedRoots, getExcludeConditionForNonTsSources(roots, directRoots, tsOnlyRoots));
  }

  @NotNull
  private Set<VirtualFile> getIndexableModuleRoots(@NotNull PackageJsonFiles packageJsonFiles) {
    Collection<String> indexableDependencies = ContainerUtil.filter(
      packageJsonFiles.getAllDependencies(), packageJsonFiles::isDependencyIndexed);
    VirtualFile types = myNodeModulesDir.findChild("@types");
    if (types == null || !types.isDirectory() || !types.isValid()) {
      return toRootFiles(indexableDependencies);
    }
    Set<String> typesDependencies = StreamEx
      .of(types.getChildren()).filter(VirtualFile::isValid)
      .map(module -> getPackageJsonDataForDependency(findPackageJsonForDependency(module)))
      .nonNull()
      .flatMap(data -> data.getAllDependencies().stream())
      .toSet();
    Set<VirtualFile> result = new HashSet<>();
    result.addAll(toRootFiles(indexableDependencies));
    result.addAll(toRootFiles(typesDependencies));
    result.add(types);
    return result;
  }

  @NotNull
  private Set<VirtualFile> toRootFiles(@NotNull Collection<String> dependencies) {
    return StreamEx.of(dependencies)
      .map(this::getRootForDependency).nonNull()
      .filter(el -> el.isValid() && el.isDirectory())
      .toSet();
  }

  @Nullable
  private VirtualFile getRootForDependency(@NotNull String dependency) {
    // Scoped names such as "@scope/pkg" are walked one path segment at a time.
    VirtualFile dir = findDescendantFileByRelativePath(myNodeModulesDir, dependency);
    if (dir == null || !dir.isValid() || !dir.isDirectory()) {
      // The fallback result is not checked here; toRootFiles and collectTsOnlyRoots filter invalid
      // or non-directory results.
      if (myWorkspaceRoot != null) {
        return myWorkspaceRoot.getNodeModulesDir().findFileByRelativePath(dependency);
      }
      return null;
    }
    boolean index = true;
    // Only symlinks are checked; a symlink whose canonical file cannot be found is still indexed.
    if (!INDEX_DIRECT_DEPS_SYMLINKS.asBoolean() && dir.is(VFileProperty.SYMLINK)) {
      VirtualFile resolvedDir = dir.getCanonicalFile();
      if (resolvedDir != null) {
        index = !NodeModulesDirectoryManager.getInstance(myProject).isUnderContentRoots(resolvedDir);
      }
    }
    return index ? dir : null;
  }

  @Nullable
  private static VirtualFile findDescendantFileByRelativePath(@NotNull VirtualFile root, @NotNull String relPath) {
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
      PackageJsonData dependency = getPackageJsonDataForDependency(findPackageJsonForDependency(root));
      if (dependency == null) {
        continue;
      }

      directDependencies.add(dependency.getName());
      if (dependency.hasTypings()) {
        queuedDependencies.addAll(dependency.getAllDependencies());
      }

      if (isExcludingJSSourceEnabled && TypeScriptExcludeUtil.arePackageSourcesExcluded(myProject, dependency)) {
        result.add(root);
      }
    }

    Stack<String> stack = new Stack<>();
    // add indirect dependencies to stack
    for (String dependency : queuedDependencies) {
      if (!directDependencies.contains(dependency) && !DEV_DEPENDENCIES_TO_EXCLUDE.contains(dependency)) {
        stack.add(dependency);
      }
    }
    // The queued set doubles as the visited set; marking direct and excluded dev names keeps the
    // walk from pushing them later.
    queuedDependencies.addAll(directDependencies);
    queuedDependencies.addAll(DEV_DEPENDENCIES_TO_EXCLUDE);

    while (!stack.isEmpty()) {
      String dependencyName = stack.pop();
      VirtualFile root = getRootForDependency(dependencyName);
      if (root == null || !root.isValid() || !root.isDirectory()) {
        continue;
      }
      PackageJsonData dependencyPackageJsonData = getPackageJsonDataForDependency(findPackageJsonForDependency(root));
      // Packages without typings end the walk along this branch, so their dependencies are not
      // followed.
      if (dependencyPackageJsonData == null || !dependencyPackageJsonData.hasTypings() || dependencyPackageJsonData.getName() == null) {
        continue;
      }
      // @types packages are walked for their dependencies but are not added as roots themselves.
      if (!dependencyPackageJsonData.getName().startsWith("@types/")) {
        result.add(root);
      }
      for (String name : dependencyPackageJsonData.getAllDependencies()) {
        if (queuedDependencies.add(name)) {
          stack.add(name);
        }
      }
    }
    return result;
  }

  @NotNull
  private static Condition<VirtualFile> getExcludeConditionForNonTsSources(@NotNull Set<VirtualFile> allRoots,
                                                                           @NotNull Set<VirtualFile> directRoots,
                                                                           @NotNull Set<VirtualFile> typingRoots) {
    return file -> {
      if (file.isDirectory()) {
        return NodeModulesDirectoryManager.isNodeModulesDir(file);
      }
      VirtualFile parent = file.getParent();
      // The nearest ancestor that is a root decides, so a nested root overrides an outer one.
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
                                  : NodeModulesIndexableFileNamesProvider.DependencyKind.INDIRECT_TYPINGS
        );
      }
      return !NodeModulesIndexableFileNamesProvider.isIndexableFileName(
        file.getNameSequence(), NodeModulesIndexableFileNamesProvider.DependencyKind.DIRECT
      );
    };
  }

  void addChildWorkspace(@NotNull VirtualFile childWorkspaceRoot) {
    myChildWorkspaceRoots.add(childWorkspaceRoot);
  }

  private void collectExcludedRoots(@NotNull VirtualFile dependency,
                                    @NotNull Set<? super VirtualFile> excludedRoots) {
    VirtualFile[] children = ObjectUtils.notNull(dependency.getChildren(), VirtualFile.EMPTY_ARRAY);
    PackageJsonData dependencyPackageJsonData = getPackageJsonDataForDependency(findPackageJsonForDependency(dependency));
    Map<String, VirtualFile> nameByFile = ContainerUtil.map2MapNotNull(children,
                                                                       file -> Pair.create(file.getName(), file));
    for (Map.Entry<String, VirtualFile> entry : nameByFile.entrySet()) {
      String name = entry.getKey();
      VirtualFile child = entry.getValue();
      // && binds tighter than ||: dot-directories other than ".internal" are excluded, and any
      // child with an excluded name, file or directory.
      if (!".internal".equals(name) && StringUtil.startsWith(name, ".") && child.isDirectory() || EXCLUDED_NAMES.contains(name)) {
        excludedRoots.add(child);
      }
      else if (BUILD_DIR_NAMES.contains(name)) {
        // For example, main "./dist/index.js" makes startsWithFolder true, so "dist" stays
        // indexed; without package.json data the build folder is always excluded.
        boolean shouldIndexDist = dependencyPackageJsonData != null &&
                                  (isMainResolvedInsideFolder(dependencyPackageJsonData, name) ||
                                   dependencyPackageJsonData.hasTypings() ||
                                   nameByFile.containsKey("index.d.ts"));
        if (!shouldIndexDist) {
          excludedRoots.add(child);
        }
      }
    }
    if (dependencyPackageJsonData != null) {
      collectExcludedAdditionalMainFiles(dependency, dependencyPackageJsonData, excludedRoots);
    }
  }

  /**
   * jsnext main is checked first; main is checked only when it differs from jsnext main.
   */
  private static boolean isMainResolvedInsideFolder(@NotNull PackageJsonData packageJsonData, @NotNull String folderName) {
    String jsNextMain = packageJsonData.getJsNextMain();
    if (jsNextMain != null && startsWithFolder(jsNextMain, folderName)) {
      return true;
    }
    String main = packageJsonData.getMain();
    return main != null && !main.equals(jsNextMain) && startsWithFolder(main, folderName);

  }

  private static boolean startsWithFolder(@NotNull String path, @NotNull String folderName) {
    // Normalizes separators, skips a leading "./" and requires the folder to be the whole path or
    // followed by "/". For "./dist/index.js" and "dist": startInd 2, prefix matches, charAt(6) is
    // '/', so true; "distillery/x" fails that check.
    path = FileUtil.toSystemIndependentName(path);
    int startInd = 0;
    if (path.startsWith("./")) {
      startInd += 2;
    }
    if (StringUtil.startsWith(path, startInd, folderName)) {
      if (folderName.length() + startInd == path.length()) {
        return true;
      }
      return path.charAt(startInd + folderName.length()) == '/'; // not a part of name like "distillery"
    }
    return false;
  }

  @Nullable
  private PackageJsonData getPackageJsonDataForDependency(@Nullable VirtualFile dependencyPackageJson) {
    if (dependencyPackageJson == null) {
      return null;
    }
    // Reads or reuses the parsed package.json with this project as the preferred one for the file.
    return ProjectLocator.computeWithPreferredProject(dependencyPackageJson, myProject,
                                                      () -> PackageJsonUtil.getOrCreateData(dependencyPackageJson));
  }

  @Nullable
  private static VirtualFile findPackageJsonForDependency(@NotNull VirtualFile dependency) {
    return PackageJsonUtil.findChildPackageJsonFile(dependency);
  }

  private static void collectExcludedAdditionalMainFiles(@NotNull VirtualFile dependency,
                                                         @NotNull PackageJsonData dependencyPackageJsonData,
                                                         @NotNull Set<? super VirtualFile> excludedRoots) {
    Collection<String> additionalMainPaths = dependencyPackageJsonData.getAdditionalMains();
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
    // If the preferred entry does not resolve, nothing is excluded, so a package always keeps some
    // entry file.
    VirtualFile defaultFile = NodeModuleSearchUtil.findMainModuleByPath(dependency, preferableMainFile);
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
      if (!preferableMainFile.equals(mainToExclude) && !StringUtil.isEmptyOrSpaces(mainToExclude)) {
        VirtualFile candidateFile = NodeModuleSearchUtil.findMainModuleByPath(dependency, mainToExclude);
        if (candidateFile == null ||
            defaultFile.equals(candidateFile) ||
            candidateFile.isDirectory()) {
          continue;
        }
        excludedRoots.add(candidateFile);
      }
    }
  }

  /**
   * Holds the root package.json first, followed by those found in valid child workspace roots,
   * each paired with its parsed data.
   */
  private static class PackageJsonFiles {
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
      myList = ContainerUtil.map(packageJsonFiles, file -> {
        PackageJsonData data = ProjectLocator.computeWithPreferredProject(file, project,
                                                                          () -> PackageJsonUtil.getOrCreateData(file));
        return Pair.create(file, data);
      });
    }

    @NotNull
    public Set<String> getAllDependencies() {
      // With a single file, the data's own dependency set is returned directly rather than copied
      // into a new set.
      if (myList.size() == 1) {
        //noinspection ConstantConditions
        return myList.get(0).second.getAllDependencies();
      }
      Set<String> dependencies = new HashSet<>();
      for (Pair<VirtualFile, PackageJsonData> pair : myList) {
        dependencies.addAll(pair.second.getAllDependencies());
      }
      return dependencies;
    }

    public boolean isDependencyIndexed(@NotNull String dependencyName) {
      // Only the listed dev names are filtered: such a name is indexed when any listed
      // package.json passes isDependencyOfAnyTypeExcludeDev for it; every other name is indexed.
      if (DEV_DEPENDENCIES_TO_EXCLUDE.contains(dependencyName)) {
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

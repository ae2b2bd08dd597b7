/*
 * Builds and caches the SyntheticLibrary (roots plus excluded files) that represents one
 * node_modules directory for indexing. getLibrary computes it lazily through doCreateLibrary,
 * which reads the package.json next to the directory and those of child workspaces, resolves each
 * dependency to a directory (locally, then in the workspace root's node_modules), adds @types
 * packages, follows typings dependencies transitively, and then collects excluded build folders,
 * rule-based folders and alternative main files. setWorkspaceRoot and addChildWorkspace change the
 * result but do not clear the cache, so they must run before getLibrary or be followed by
 * invalidateRoots. requestLibraryEntityUpdate hands workspace-model updates to a request merger
 * instead of running them inline.
 */
package com.intellij.javascript.nodejs.library;

import com.google.common.collect.ImmutableSet;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.library.node_modules.workspaceModel.JsEntityHelperKt;
import com.intellij.javascript.nodejs.packages.NodePackageLinkResolver;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.modules.NodeModulesIndexableFileNamesProvider;
import com.intellij.lang.typescript.psi.TypeScriptExcludeUtil;
import com.intellij.lang.typescript.settings.exclude.TypeScriptExcludeManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectLocator;
import com.intellij.openapi.roots.SyntheticLibrary;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VFileProperty;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;
import com.intellij.util.Alarm;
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
   * Folder names that collectExcludedRoots excludes inside a package unless its package.json
   * points main or jsnext:main into them or declares typings.
   */
  private static final Set<String> BUILD_DIR_NAMES = ContainerUtil.newHashSet("dist", "build", "built");

  private final Project myProject;

  private final VirtualFile myNodeModulesDir;

  private final String myLibraryName;

  /**
   * Number of createLibrary calls since the last invalidateRoots; a value above one means the
   * roots were computed more than once for the same cache state, which is only logged.
   */
  private final AtomicInteger myLibraryCalcCount = new AtomicInteger(0);

  private final NodeModulesIndexingRulesProvider myNodeModulesIndexingRulesProvider;

  /**
   * Cached result; null means not computed yet. Reads go through a single local copy so a
   * concurrent invalidateRoots cannot make getLibrary return null.
   */
  private volatile SyntheticLibrary myLibrary;

  /**
   * Second place to look for a dependency directory when this node_modules does not contain it.
   */
  @Nullable
  private NodeModulesLibraryDirectory myWorkspaceRoot;

  /**
   * Directories whose package.json dependencies are merged with this directory's own; read by
   * PackageJsonFiles on every recomputation.
   */
  private final List<VirtualFile> myChildWorkspaceRoots = new ArrayList<>();

  private final NodeModulesDirectoryManager myDirectoryManager;

  private final NodeModulesRequestMerger myUpdateRequestMerger;

  public NodeModulesLibraryDirectory(@NotNull NodeModulesDirectoryManager directoryManager,
                                     @NotNull VirtualFile nodeModulesDir,
                                     @NotNull String libraryName) {
    myProject = directoryManager.getProject();
    myDirectoryManager = directoryManager;
    myNodeModulesDir = nodeModulesDir;
    myLibraryName = libraryName;
    myNodeModulesIndexingRulesProvider = NodeModulesIndexingRulesProvider.Companion.getManager(directoryManager.getProject());
    // Workspace-model updates run through this merger, built with a pooled thread and a delay
    // value of 300, rather than on the caller's thread.
    myUpdateRequestMerger = new NodeModulesRequestMerger(directoryManager,
                                                         Alarm.ThreadToUse.POOLED_THREAD,
                                                         300,
                                                         () -> JsEntityHelperKt.updateNodeModulesLibraryEntity(this, myProject));
  }

  public void requestLibraryEntityUpdate() {
    myUpdateRequestMerger.request();
  }

  @NotNull
  public VirtualFile getNodeModulesDir() {
    return myNodeModulesDir;
  }

  public boolean isForApplicationSourceCode() {
    return myDirectoryManager.isForApplicationSourceCode(myNodeModulesDir);
  }

  @Nullable
  static VirtualFile findChild(@Nullable VirtualFile parent, @NotNull String childName, boolean directory) {
    // Returns a child only when it exists, is valid and matches the requested kind; a null parent
    // yields null.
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

  /**
   * The counter is reset together with the cache so the next computation counts as the first
   * again.
   */
  public void invalidateRoots() {
    myLibrary = null;
    myLibraryCalcCount.set(0);
  }

  @NotNull
  public SyntheticLibrary getLibrary() {
    // Not synchronized: two threads can both see null and both compute, and the later write wins;
    // createLibrary logs such repeats.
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
    // An invalid directory yields an empty library, which getLibrary caches like any other result
    // until invalidateRoots.
    if (!myNodeModulesDir.isValid()) {
      LOG.warn("Invalid " + myNodeModulesDir.getPath());
      return SyntheticLibrary.newImmutableLibrary(Collections.emptyList());
    }
    Set<VirtualFile> roots;
    VirtualFile packageJson = NodeModuleUtil.findPackageJsonByNodeModules(myNodeModulesDir);

    // Without a valid package.json no direct roots exist, but the empty set still flows through
    // the steps below.
    if (packageJson != null && packageJson.isValid()) {
      PackageJsonFiles packageJsonFiles = new PackageJsonFiles(myProject, packageJson, myChildWorkspaceRoots);
      roots = getIndexableModuleRoots(packageJsonFiles);
      // Reports each package.json and its parsed data to the manager as a side effect of computing
      // roots.
      for (Pair<VirtualFile, PackageJsonData> pair : packageJsonFiles.myList) {
        myDirectoryManager.setProvidedPackageJsonRoots(pair.first, pair.second);
      }
    } else {
      roots = new HashSet<>();
    }

    // Snapshot of the direct roots taken before roots is extended, so the exclude condition can
    // tell direct packages from transitive ones.
    Set<VirtualFile> directRoots = ImmutableSet.copyOf(roots);
    Pair<Set<VirtualFile>, Set<VirtualFile>> pair = collectTsOnlyRoots(roots);
    Set<VirtualFile> tsOnlyRoots = ImmutableSet.copyOf(pair.first);
    Set<VirtualFile> additionalRootsWithSources = pair.second;
    // Transitive typings roots, with or without sources, become library roots too and are scanned
    // for excluded folders below.
    roots.addAll(tsOnlyRoots);
    roots.addAll(additionalRootsWithSources);
    Set<VirtualFile> excludedRoots = new HashSet<>();
    roots.forEach(root -> collectExcludedRoots(root, excludedRoots));

    return createLibrary(roots, directRoots, tsOnlyRoots, excludedRoots);
  }

  @NotNull
  private static SyntheticLibrary createLibrary(@NotNull Set<VirtualFile> roots,
                                                @NotNull Set<VirtualFile> directRoots,
                                                @NotNull Set<VirtualFile> tsOnlyRoots,
                                                @NotNull Set<VirtualFile> excludedRoots) {
    List<VirtualFile> allRootList = List.copyOf(roots);
    // The condition judges single files against the nearest enclosing root, using separate copies
    // so later changes to the caller's sets cannot affect it.
    Condition<VirtualFile> excludeCondition = getExcludeConditionForNonTsSources(Set.copyOf(roots), directRoots, tsOnlyRoots);
    Set<VirtualFile> excludedByCondition = new HashSet<>();

    for (VirtualFile root : allRootList) {
      VfsUtilCore.visitChildrenRecursively(root, new VirtualFileVisitor<>() {
        @Override
        public @NotNull Result visitFileEx(@NotNull VirtualFile file) {
          // Excluded folders are not descended into, so nothing under them is tested against the
          // condition.
          if (excludedRoots.contains(file)) {
            return VirtualFileVisitor.SKIP_CHILDREN;
          }
          // A file reached from two roots, for example when one root lies inside another, is
          // reported as an error on its second visit.
          if (excludeCondition.value(file) && !excludedByCondition.add(file)) {
            LOG.error("Already excluded: " + file.getPath() + ", root: " + root.getPath());
          }
          return CONTINUE;
        }
      });
    }

    // The final exclusion set is the explicit folders and files plus every file the condition
    // matched during the walk.
    return SyntheticLibrary.newImmutableLibrary(allRootList, ContainerUtil.union(excludedRoots, excludedByCondition), null);
  }

  @NotNull
  private Set<VirtualFile> getIndexableModuleRoots(@NotNull PackageJsonFiles packageJsonFiles) {

    // Only dependencies that the indexing rules accept are turned into roots.
    Collection<String> indexableDependencies = ContainerUtil.filter(packageJsonFiles.getAllDependencies(), this::isDependencyIndexed);

    VirtualFile types = findChild(myNodeModulesDir, "@types", true);
    // Without an @types folder the roots are just the accepted dependencies.
    if (types == null) return toRootFiles(indexableDependencies);

    List<VirtualFile> typesChildren = StreamEx.of(types.getChildren()).filter(VirtualFile::isValid).toList();

    // Dependencies declared by @types packages are added without the isDependencyIndexed filter
    // applied to direct dependencies.
    Set<String> typesDependencies =
      StreamEx.of(typesChildren)
        .map(module -> getPackageJsonDataForDependency(findPackageJsonForDependency(module)))
        .nonNull()
        .flatMap(data -> data.getAllDependencies().stream())
        .toSet();

    Set<VirtualFile> result = new HashSet<>();
    result.addAll(toRootFiles(indexableDependencies));
    result.addAll(toRootFiles(typesDependencies));
    // Every valid @types child becomes a root itself, resolved through the same symlink rule as
    // other dependencies.
    result.addAll(StreamEx.of(typesChildren).map(this::getDependencyToIndex).nonNull().toList());
    return result;
  }

  @NotNull
  private Set<VirtualFile> toRootFiles(@NotNull Collection<String> dependencies) {
    // Names that do not resolve, or resolve to something invalid or not a directory, are dropped.
    return StreamEx.of(dependencies).map(this::getRootForDependency).nonNull().filter(el -> el.isValid() && el.isDirectory()).toSet();
  }

  @Nullable
  private VirtualFile getRootForDependency(@NotNull String dependency) {
    // The local node_modules wins; the workspace root is consulted only when the local lookup
    // gives nothing.
    VirtualFile rootForDependency = getRootForDependency(dependency, myNodeModulesDir);
    if (rootForDependency != null) {
      return rootForDependency;
    }
    // Fallback to the workspace root's node_modules, with the same symlink handling as above.
    return myWorkspaceRoot != null ? getRootForDependency(dependency, myWorkspaceRoot.getNodeModulesDir()) : null;
  }

  @Nullable
  private VirtualFile getRootForDependency(@NotNull String dependency, @NotNull VirtualFile nodeModulesDir) {
    // Scoped names such as "@scope/pkg" are walked one segment at a time.
    VirtualFile dir = findDescendantFileByRelativePath(nodeModulesDir, dependency);
    if (dir != null && dir.isValid() && dir.isDirectory()) {
      return getDependencyToIndex(dir);
    }
    return null;
  }

  // Symlinked packages pointing into project content (outside any node_modules) are not indexed as libraries
  @Nullable
  private VirtualFile getDependencyToIndex(@NotNull VirtualFile dependencyRoot) {
    // Plain directories are indexed as they are; only symlinks need resolving.
    if (!dependencyRoot.is(VFileProperty.SYMLINK)) {
      return dependencyRoot;
    }
    VirtualFile target = NodePackageLinkResolver.INSTANCE.resolve(dependencyRoot);
    // A symlink target inside some node_modules is indexed at its target, while a target inside
    // project content is left to the project and gives null.
    if (NodeModuleSearchUtil.findAncestorNodeModulesDir(target) != null) {
      return target;
    }
    if (isUnderContentRoots(target)) {
      return null;
    }
    return target;
  }

  private boolean isUnderContentRoots(@NotNull VirtualFile file) {
    // With the workspace model the content-root check runs under a read action and treats a
    // disposed project as outside content.
    if (NodeModulesDirectoryManager.shouldUseWorkspaceModel()) {
      return ReadAction.compute(() -> {
        if (myProject.isDisposed()) {
          return false;
        }
        return myDirectoryManager.myFileIndex.getContentRootForFile(file, false) != null;
      });
    }

    return myDirectoryManager.isUnderContentRoots(file);
  }

  // Returns null if the path is not found or resolves to the root itself
  @Nullable
  static private VirtualFile findDescendantFileByRelativePath(@NotNull VirtualFile root,
                                                             @NotNull String relPath) {
    // Worked example: for "@scope/pkg" the first segment ends at index 6 giving "@scope", offset
    // becomes 7, the next search finds no slash so "pkg" runs to the end; a missing segment makes
    // result null and stops the loop.
    VirtualFile result = root;
    int offset = 0;

    while (result != null && offset < relPath.length()) {
      int separatorInd = relPath.indexOf('/', offset + 1);
      if (separatorInd < 0) {
        separatorInd = relPath.length();
      }
      String name = relPath.substring(offset, separatorInd);
      result = name.equals(".") ? result : result.findChild(name);
      offset = separatorInd + 1;
    }

    // An empty path or one made only of "." segments ends on the root and is reported as not
    // found.
    return root.equals(result)
           ? null
           : result;
  }

  @Nullable
  static private VirtualFile getParentNodeModules(@NotNull VirtualFile root) {
    // A plain package sits directly in node_modules; a scoped one sits one level deeper under its
    // @scope folder, hence the grandparent check.
    VirtualFile parent = root.getParent();
    if (NodeModulesDirectoryManager.isNodeModulesDir(parent)) {
      return parent;
    }
    VirtualFile superParent = parent != null ? parent.getParent() : null;
    return NodeModulesDirectoryManager.isNodeModulesDir(superParent) ? superParent : null;
  }

  @NotNull
  private Pair<Set<VirtualFile>, Set<VirtualFile>> collectTsOnlyRoots(@NotNull Set<VirtualFile> indexableRoots) {
    Set<VirtualFile> tsRoots = new HashSet<>();
    Set<VirtualFile> additionalRootsWithSources = new HashSet<>();
    Set<Pair<String, VirtualFile>> directDependencies = new HashSet<>();
    Set<Pair<String, VirtualFile>> queuedDependencies = new HashSet<>();

    for (VirtualFile root : indexableRoots) {
      // @types folders themselves are skipped here; their dependencies were already turned into
      // roots.
      if (NodeModuleUtil.isTypesDir(root)) {
        continue;
      }
      VirtualFile packageJson = findPackageJsonForDependency(root);
      PackageJsonData dependency = getPackageJsonDataForDependency(packageJson);
      if (dependency == null) {
        continue;
      }
      String dependencyName = getPackageName(dependency);
      if (dependencyName == null) {
        continue;
      }
      VirtualFile nodeModules = getParentNodeModules(root);
      directDependencies.add(Pair.create(dependencyName, nodeModules));
      if (dependency.hasTypings()) {
        for (String anyDependency : dependency.getAllDependencies()) {
          queuedDependencies.add(Pair.create(anyDependency, nodeModules));
        }
      }
      List<String> additionalInclusions = myNodeModulesIndexingRulesProvider.getAdditionalInclusions(dependencyName);
      // Additional inclusions are also looked up in the package's own nested node_modules, found
      // only when there are inclusions to resolve.
      VirtualFile innerNodeModule = additionalInclusions.isEmpty() ? null : NodeModuleUtil.findChildNodeModulesDir(root);
      for (String additionalDependency : additionalInclusions) {
        queuedDependencies.add(Pair.create(additionalDependency, nodeModules));
        if (innerNodeModule != null) {
          queuedDependencies.add(Pair.create(additionalDependency, innerNodeModule));
        }
      }
      if (TypeScriptExcludeUtil.arePackageSourcesExcluded(myProject, dependency)) {
        tsRoots.add(root);
      }
    }

    // Only queued pairs that are not already direct and not excluded as indirect dependencies seed
    // the traversal.
    Stack<Pair<String, VirtualFile>> stack = new Stack<>();
    for (Pair<String, VirtualFile> dependencyPair : queuedDependencies) {
      String dependency = dependencyPair.getFirst();
      if (!directDependencies.contains(dependencyPair) &&
          !myNodeModulesIndexingRulesProvider.isIndirectDependencyExcluded(dependency)) {
        stack.add(dependencyPair);
      }
    }
    // Direct pairs join the visited set afterwards so the traversal never pushes them again.
    queuedDependencies.addAll(directDependencies);

    TypeScriptExcludeManager settings = TypeScriptExcludeManager.getInstance(myProject);
    // Depth-first walk where queuedDependencies is the visited set keyed by name and node_modules,
    // so dependency cycles end and each pair is handled at most once.
    while (!stack.isEmpty()) {
      Pair<String, VirtualFile> pair = stack.pop();
      String dependencyName = pair.getFirst();
      VirtualFile root = getDirectOrSymlinkedRoot(dependencyName, pair.getSecond());
      if (root == null || !root.isValid() || !root.isDirectory()) {
        continue;
      }
      VirtualFile packageJson = findPackageJsonForDependency(root);
      if (packageJson == null) {
        continue;
      }
      PackageJsonData dependencyPackageJsonData = getPackageJsonDataForDependency(packageJson);
      String packageName = getPackageName(dependencyPackageJsonData);
      if (packageName == null) {
        continue;
      }
      VirtualFile nodeModules = getParentNodeModules(root);
      // Additional inclusions are followed even for packages without typings, because this step
      // runs before the typings check.
      myNodeModulesIndexingRulesProvider.getAdditionalInclusions(packageName).forEach(dependency -> {
        Pair<String, VirtualFile> nameWithNodeModules = Pair.create(dependency, nodeModules);
        if (queuedDependencies.add(nameWithNodeModules)) {
          stack.add(nameWithNodeModules);
        }
      });
      // Packages without typings are not added and their dependencies are not followed.
      if (!dependencyPackageJsonData.hasTypings()) {
        continue;
      }
      // @types packages are not added to either set here, but their dependencies are still
      // followed.
      if (!packageName.startsWith("@types/")) {
        boolean includeSources = settings.getIncludedJSSourcePackages().contains(packageName);
        (includeSources ? additionalRootsWithSources : tsRoots).add(root);
      }
      for (String name : dependencyPackageJsonData.getAllDependencies()) {
        Pair<String, VirtualFile> nameWithNodeModules = Pair.create(name, nodeModules);
        if (!myNodeModulesIndexingRulesProvider.isIndirectDependencyExcluded(name) && queuedDependencies.add(nameWithNodeModules)) {
          stack.add(nameWithNodeModules);
        }
      }
    }

    return Pair.create(tsRoots, additionalRootsWithSources);
  }

  @Nullable
  private VirtualFile getDirectOrSymlinkedRoot(@NotNull String dependencyName, @Nullable VirtualFile nodeModules) {
    VirtualFile root = getRootForDependency(dependencyName);
    if (root != null && root.isValid() && root.isDirectory()) {
      return root;
    }
    if (nodeModules != null && !nodeModules.equals(myNodeModulesDir)) {
      return getRootForDependency(dependencyName, nodeModules);
    }
    return null;
  }

  @Nullable
  private static String getPackageName(@NotNull PackageJsonData packageJsonData) {
    String packageName = packageJsonData.getName();
    if (packageName != null) {
      return packageName;
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("Name property missing in " + packageJsonData.getPackageJsonFile().getPath());
    }
    return null;
  }

  @NotNull
  static private Condition<VirtualFile> getExcludeConditionForNonTsSources(@NotNull Set<VirtualFile> allRoots,
                                                                          @NotNull Set<VirtualFile> directRoots,
                                                                          @NotNull Set<VirtualFile> typingOnlyRoots) {
    // Directories are excluded only when they are nested node_modules; files are judged by file
    // name against the kind of the root that contains them.
    return file -> {
      if (file.isDirectory()) {
        return NodeModulesDirectoryManager.isNodeModulesDir(file);
      }
      VirtualFile parent = findRoot(allRoots, file);
      // Files outside every root are never excluded by this condition.
      if (parent == null) {
        return false;
      }
      // Typings-only roots use the typings kinds, so only declaration-style names survive there,
      // with direct and indirect variants chosen via directRoots.
      if (typingOnlyRoots.contains(parent)) {
        return !NodeModulesIndexableFileNamesProvider.isIndexableFileName(
          file.getNameSequence(),
          directRoots.contains(parent) ? NodeModulesIndexableFileNamesProvider.DependencyKind.DIRECT_TYPINGS
                                       : NodeModulesIndexableFileNamesProvider.DependencyKind.INDIRECT_TYPINGS
        );
      }
      return !NodeModulesIndexableFileNamesProvider.isIndexableFileName(
        file.getNameSequence(),
        directRoots.contains(parent) ? NodeModulesIndexableFileNamesProvider.DependencyKind.DIRECT
                                     : NodeModulesIndexableFileNamesProvider.DependencyKind.INDIRECT
      );
    };
  }

  @Nullable
  static private VirtualFile findRoot(@NotNull Set<VirtualFile> allRoots, @NotNull VirtualFile file) {
    // The search starts at the parent, so a root never counts as its own enclosing root; the
    // nearest ancestor that is a root is returned.
    VirtualFile parent = file.getParent();
    while (parent != null && !allRoots.contains(parent)) {
      parent = parent.getParent();
    }
    return parent;
  }

  /**
   * Does not invalidate the cached library; invalidateRoots is needed for the new workspace to
   * take effect.
   */
  void addChildWorkspace(@NotNull VirtualFile childWorkspaceRoot) {
    myChildWorkspaceRoots.add(childWorkspaceRoot);
  }

  private void collectExcludedRoots(@NotNull VirtualFile dependency, @NotNull Set<? super VirtualFile> excludedRoots) {
    PackageJsonData dependencyPackageJsonData = getPackageJsonDataForDependency(findPackageJsonForDependency(dependency));

    // A build folder is kept only when package data exists and main points inside it or the
    // package has typings; a package without package.json loses all its build folders.
    for (String name : BUILD_DIR_NAMES) {
      final VirtualFile child = dependency.findChild(name);
      if (child != null && child.isDirectory()) {
        boolean shouldIndexDist = dependencyPackageJsonData != null &&
                                  (isMainResolvedInsideFolder(dependencyPackageJsonData, name) || dependencyPackageJsonData.hasTypings());
        if (!shouldIndexDist) {
          excludedRoots.add(child);
        }
      }
    }

    // Rule-based excluded paths are resolved relative to the package; a null name is passed when
    // there is no package.json data.
    StreamEx.of(myNodeModulesIndexingRulesProvider.getExcludedDirs(dependencyPackageJsonData == null ? null : dependencyPackageJsonData.getName()))
      .map(name -> findDescendantFileByRelativePath(dependency, name))
      .nonNull()
      .filter(VirtualFile::isDirectory)
      .into(excludedRoots);

    if (dependencyPackageJsonData != null) {
      collectExcludedAdditionalMainFiles(dependency, dependencyPackageJsonData, excludedRoots);
    }
  }

  private static boolean isMainResolvedInsideFolder(@NotNull PackageJsonData packageJsonData, @NotNull String folderName) {
    String jsNextMain = packageJsonData.getJsNextMain();
    // jsnext:main is checked first; main is tested only when it differs, since an equal value was
    // already checked.
    if (jsNextMain != null && startsWithFolder(jsNextMain, folderName)) {
      return true;
    }

    String main = packageJsonData.getMain();
    return main != null && !main.equals(jsNextMain) && startsWithFolder(main, folderName);
  }

  private static boolean startsWithFolder(@NotNull String path, @NotNull String folderName) {
    // Example: "./dist/index.js" with "dist" skips "./", matches "dist" and then finds '/' at
    // index 6, giving true; "distribution/x.js" fails because the next character is 'r'.
    path = FileUtil.toSystemIndependentName(path);
    int startInd = 0;
    if (path.startsWith("./")) {
      startInd += 2;
    }
    if (!StringUtil.startsWith(path, startInd, folderName)) {
      return false;
    }

    // A path that is exactly the folder name, such as "dist" or "./dist", counts as inside it.
    if (folderName.length() + startInd == path.length()) {
      return true;
    }

    return path.charAt(startInd + folderName.length()) == '/';
  }

  @Contract("!null -> !null; null -> null")
  private PackageJsonData getPackageJsonDataForDependency(@Nullable VirtualFile dependencyPackageJson) {
    // Data is obtained with this project preferred when the file belongs to several projects.
    if (dependencyPackageJson == null) return null;
    return PackageJsonData.getOrCreateWithPreferredProject(myProject, dependencyPackageJson);
  }

  @Nullable
  static private VirtualFile findPackageJsonForDependency(@NotNull VirtualFile dependency) {
    return PackageJsonUtil.findChildPackageJsonFile(dependency);
  }

  private static void collectExcludedAdditionalMainFiles(@NotNull VirtualFile dependency,
                                                         @NotNull PackageJsonData dependencyPackageJsonData,
                                                         @NotNull Set<? super VirtualFile> excludedRoots) {
    Collection<String> additionalMainPaths = dependencyPackageJsonData.getAdditionalMains();
    // Nothing is excluded unless the package declares alternative mains.
    if (additionalMainPaths.isEmpty()) return;

    // The preferred entry point is jsnext:main, falling back to main; if neither resolves to a
    // file, every main is kept.
    String preferableMainFile = dependencyPackageJsonData.getJsNextMain();
    if (preferableMainFile == null) {
      preferableMainFile = dependencyPackageJsonData.getMain();
    }
    if (preferableMainFile == null) return;

    VirtualFile defaultFile = NodeModuleSearchUtil.findMainModuleByPath(dependency, preferableMainFile);
    if (defaultFile == null) return;

    // Sized for main plus the additional mains.
    List<String> modules = new ArrayList<>(additionalMainPaths.size() + 1);
    String main = dependencyPackageJsonData.getMain();
    if (main != null) {
      modules.add(main);
    }
    modules.addAll(additionalMainPaths);

    // Example: jsnext:main "es/index.js", main "lib/index.js" and an additional "umd/lib.js"
    // exclude the last two when they resolve to files other than es/index.js.
    for (String mainToExclude : modules) {
      // The preferred entry and blank values are never excluded.
      if (preferableMainFile.equals(mainToExclude) || StringUtil.isEmptyOrSpaces(mainToExclude)) continue;
      VirtualFile candidateFile = NodeModuleSearchUtil.findMainModuleByPath(dependency, mainToExclude);
      if (candidateFile != null && !defaultFile.equals(candidateFile)) {
        // Only files are excluded; a main that resolves to a directory is left in place.
        if (!candidateFile.isDirectory()) {
          excludedRoots.add(candidateFile);
        }
      }
    }
  }

  public boolean isDependencyIndexed(@NotNull String dependencyName) {
    return myNodeModulesIndexingRulesProvider.isDependencyIndexed(dependencyName);
  }

  /**
   * Package.json files whose dependencies make up the direct roots: this directory's file first,
   * then each valid child workspace's file when present.
   */
  private final static class PackageJsonFiles {

    private final List<Pair<VirtualFile, PackageJsonData>> myList;

    private PackageJsonFiles(@NotNull Project project, @NotNull VirtualFile packageJson, @NotNull List<VirtualFile> childWorkspaceRoots) {
      List<VirtualFile> packageJsonFiles = new ArrayList<>(1 + childWorkspaceRoots.size());
      packageJsonFiles.add(packageJson);
      for (VirtualFile workspaceRoot : childWorkspaceRoots) {
        if (workspaceRoot.isValid()) {
          ContainerUtil.addIfNotNull(packageJsonFiles, PackageJsonUtil.findChildPackageJsonFile(workspaceRoot));
        }
      }

      // Each file is parsed with the project preferred in case it belongs to several open
      // projects.
      myList = ContainerUtil.map(packageJsonFiles, file -> ProjectLocator.computeWithPreferredProject(file, project, () -> {
        return Pair.create(file, PackageJsonData.getOrCreate(file));
      }));
    }

    @NotNull
    public Set<String> getAllDependencies() {
      // With a single file its dependency set is returned as is, without building a union.
      if (myList.size() == 1) return myList.get(0).second.getAllDependencies();

      Set<String> dependencies = new HashSet<>();
      for (Pair<VirtualFile, PackageJsonData> pair : myList) {
        dependencies.addAll(pair.second.getAllDependencies());
      }
      return dependencies;
    }
  }
}

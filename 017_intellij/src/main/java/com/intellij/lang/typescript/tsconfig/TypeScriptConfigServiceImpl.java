/*
 * Finds the TypeScript config files in the project scope, keeps their parsed configs in a cached
 * list, and answers whether one file can see another under those configs. The list is rebuilt when
 * VFS structure, a config file or a file a config depends on changes; each rebuild bumps the
 * modification tracker first and then notifies the library updater and the listeners. Access
 * checks go through getFilterId, which builds a predicate over file ids from the library sets and
 * the import graphs of the configs that contain the scope file. isAccessible stores each
 * scope/referenced answer in a soft-valued map that is dropped when the type invalidation
 * dependency changes.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.frameworks.modules.JSExactFileReference;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.typescript.library.TypeScriptLibraryProvider;
import com.intellij.lang.typescript.modules.TypeScriptNodeReference;
import com.intellij.lang.typescript.tsconfig.graph.TypeScriptConfigGraphCache;
import com.intellij.lang.typescript.tsconfig.graph.TypeScriptImportGraph;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileWithId;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.Function;
import com.intellij.util.containers.ConcurrentIntObjectMap;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.TIntHashSet;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptConfigServiceImpl implements TypeScriptConfigService {

  public static final Logger LOGGER = Logger.getInstance(TypeScriptConfigService.class);

  /**
   * Returns null for probable library files, so the mapNotNull call in the configs provider leaves
   * config files inside libraries out of the list.
   */
  private static final Function<PsiFile, TypeScriptConfig> MAP_TO_CONFIG = file -> {
    if (JSLibraryUtil.isProbableLibraryFile(file.getVirtualFile())) {
      return null;
    }
    return TypeScriptConfigBase.getConfig(file);
  };

  @NotNull
  private final Project myProject;

  @NotNull
  private final CachedValue<List<TypeScriptConfig>> myConfigs;
  /**
   * Outer key is the scope file id, inner key is the referenced file id, and the value is the
   * stored isAccessible answer.
   */
  private final CachedValue<ConcurrentIntObjectMap<ConcurrentIntObjectMap<Boolean>>> myFilesMappings;
  /**
   * Incremented at the start of every rebuild of myConfigs, so its count moves whenever the config
   * list is recomputed.
   */
  private final SimpleModificationTracker myTracker = new SimpleModificationTracker();
  @Nullable
  private final TypeScriptConfigLibraryUpdater myUpdater;
  @NotNull
  private final TypeScriptConfigGraphCache myConfigGraphCache;
  /**
   * A copy-on-write list lets afterUpdate iterate over the listeners while new ones are added from
   * other threads.
   */
  private final Collection<TypeScriptConfigsChangedListener> myListeners = ContainerUtil.createLockFreeCopyOnWriteList();
  @NotNull
  private final PsiManager myManager;

  public TypeScriptConfigServiceImpl(@NotNull Project project,
                                     @Nullable TypeScriptConfigLibraryUpdater updater,
                                     @NotNull TypeScriptConfigGraphCache configGraphCache)
  {
    myProject = project;
    myUpdater = updater;
    myConfigGraphCache = configGraphCache;
    myManager = PsiManager.getInstance(myProject);

    // Runs under a read action because it queries the file type index and PSI; beforeUpdate is
    // called before any work so the tracker moves even if the result turns out unchanged.
    CachedValueProvider<List<TypeScriptConfig>> configsProvider = () -> ReadAction.compute(() -> {
      beforeUpdate();

      final Collection<VirtualFile> virtualFiles = FileTypeIndex.getFiles(TypeScriptConfigFileType.INSTANCE, GlobalSearchScope.projectScope(myProject));
      List<PsiFile> files = virtualFiles.stream()
        .sorted(Comparator.comparing(el -> el.getName()))
        .map(el -> myManager.findFile(el))
        .filter(el -> el != null)
        .collect(Collectors.toList());

      List<TypeScriptConfig> configs = ContainerUtil.mapNotNull(files, MAP_TO_CONFIG);

      // Dependencies are the VFS structure tracker, so adding, removing or moving files
      // invalidates the list, plus every config PSI file, so edits to a config invalidate it; a
      // set removes duplicates.
      Collection<Object> depends = ContainerUtil.newHashSet(configs.size() + 1);
      depends.add(VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS);
      ContainerUtil.addAll(depends, files);

      addAdditionalDeps(configs, depends);

      // The result is built before afterUpdate, so the updater and listeners receive the same list
      // that becomes the cached value.
      final CachedValueProvider.Result<List<TypeScriptConfig>> result = CachedValueProvider.Result.create(configs, depends);
      afterUpdate(configs);

      return result;
    });


    myConfigs = CachedValuesManager.getManager(myProject).createCachedValue(configsProvider, false);
    myFilesMappings = CachedValuesManager.getManager(myProject).createCachedValue(
      () -> CachedValueProvider.Result.create(
        ContainerUtil.createConcurrentIntObjectSoftValueMap(),
        JSTypeUtils.getTypeInvalidationDependency()
      ), false
    );
  }

  /**
   * For every config, adds each file it depends on except the config file itself, which is already
   * a dependency; the PSI file is added when one exists, otherwise the VirtualFile.
   */
  private void addAdditionalDeps(@NotNull Collection<TypeScriptConfig> configs, @NotNull Collection<Object> depends) {
    final PsiManager manager = PsiManager.getInstance(myProject);

    for (TypeScriptConfig config : configs) {
      final VirtualFile virtualFile = config.getConfigFile();

      for (VirtualFile file : config.getDependencies()) {
        if (file.equals(virtualFile)) continue;
        final PsiFile psiFile = manager.findFile(file);
        depends.add(psiFile != null ? psiFile : file);
      }
    }
  }

  private void beforeUpdate() {
    myTracker.incModificationCount();
  }

  public boolean isEnabled() {
    return true;
  }


  @Override
  public boolean isAccessible(@NotNull VirtualFile scope, @NotNull VirtualFile referenced) {
    // A file can always see itself; in dumb mode every file counts as accessible, because the
    // graphs cannot be queried without indexes.
    if (scope.equals(referenced)) {
      return true;
    }
    if (!isEnabled() || DumbService.isDumb(myProject)) {
      return true;
    }
    // Only files with ids are memoized; others are computed on each call.
    if (scope instanceof VirtualFileWithId && referenced instanceof VirtualFileWithId) {
      final var filesRefsMap = myFilesMappings.getValue();

      int scopeId = ((VirtualFileWithId)scope).getId();
      var scopeFileMap = filesRefsMap.get(scopeId);
      if (scopeFileMap == null) {
        scopeFileMap = ContainerUtil.createConcurrentIntObjectMap();
        // If another thread stored a map for this scope first, that map is used so no entries are
        // split across two maps.
        final var prevValue = filesRefsMap.putIfAbsent(scopeId, scopeFileMap);
        if (prevValue != null) {
          scopeFileMap = prevValue;
        }
      }

      int refId = ((VirtualFileWithId)referenced).getId();
      var value = scopeFileMap.get(refId);
      if (value == null) {
        value = isAccessibleImpl(scope, referenced);
        scopeFileMap.put(refId, value);
      }
      return value;
    }
    return isAccessibleImpl(scope, referenced);
  }

  @NotNull
  @Override
  public Condition<VirtualFile> getAccessScope(@NotNull VirtualFile scope) {
    // Each candidate is mapped to its id via TypeScriptImportGraph.getFileId and tested against
    // the id predicate of the scope.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (DumbService.isDumb(myProject)) {
      return Conditions.alwaysFalse();
    }

    IntPredicate filterId = getFilterId(scope);
    return candidate -> filterId.contains(TypeScriptImportGraph.getFileId(candidate));
  }

  @NotNull
  @Override
  public IntPredicate getFilterId(@NotNull VirtualFile scope) {
    // Checks run in order: dumb mode rejects every id; a project with no configs accepts every id;
    // a scope that is itself a bundled or custom library accepts only ids in that library's graph.
    ApplicationManager.getApplication().assertReadAccessAllowed();

    if (DumbService.isDumb(myProject)) {
      return el -> false;
    }

    final Collection<TypeScriptConfig> files = getConfigFiles();
    if (files.isEmpty()) {
      return el -> true;
    }

    TypeScriptLibraryProvider service = TypeScriptLibraryProvider.getService(myProject);
    final Set<VirtualFile> bundledLibraries = service.getAllBundledLibraries();

    if (bundledLibraries.contains(scope)) {
      final TypeScriptImportGraph graph = myConfigGraphCache.getGraph(scope);
      return el -> graph.containsId(el);
    }

    final Set<VirtualFile> customLibraries = service.getAllCustomLibraries();

    if (customLibraries.contains(scope)) {
      final TypeScriptImportGraph graph = myConfigGraphCache.getGraph(scope);
      return el -> graph.containsId(el);
    }

    // Custom libraries replace bundled ones as the always-visible set; for example, with custom
    // {A} and bundled {B, C}, only A's id is added.
    Set<VirtualFile> librariesToProcess = !customLibraries.isEmpty() ? customLibraries : bundledLibraries;
    final TIntHashSet libraries = new TIntHashSet(librariesToProcess.stream().mapToInt(TypeScriptImportGraph::getFileId).toArray());
    // The graphs are collected once when the predicate is built, not per id tested.
    Collection<TypeScriptImportGraph> graphs = getIncludeGraphs(scope);

    // An id passes if it belongs to a library in the chosen set or to any include graph that
    // contains the scope file.
    return id -> {
      if (libraries.contains(id)) return true;

      for (TypeScriptImportGraph graph1 : graphs) {
        if (graph1.containsId(id)) return true;
      }

      return false;
    };
  }

  private boolean isAccessibleImpl(@NotNull VirtualFile scope, @NotNull VirtualFile file) {
    return getAccessScope(scope).value(file);
  }

  @Nullable
  @Override
  public TypeScriptConfig getPreferableConfig(@NotNull VirtualFile scopeFile) {
    // Copied because failed candidates are removed from it below.
    Collection<TypeScriptConfig> configs = ContainerUtil.newArrayList(getConfigFiles());

    Collection<? extends TypeScriptConfig> preferableConfigs = TypeScriptConfigUtil.getNearestParentConfigs(scopeFile, configs);

    // Each round asks TypeScriptConfigUtil.getNearestParentConfigs for candidates among the
    // remaining configs and returns the first whose graph includes the file; failed candidates are
    // removed and the next round runs.
    while (!preferableConfigs.isEmpty()) {
      final Optional<? extends TypeScriptConfig> preferable = StreamEx.of(preferableConfigs).filter(el -> myConfigGraphCache.isConfigInclude(scopeFile, el)).findFirst();
      if (preferable.isPresent()) {
        return preferable.get();
      }

      configs.removeAll(preferableConfigs);
      preferableConfigs = TypeScriptConfigUtil.getNearestParentConfigs(scopeFile, configs);
      // When no candidates come back but configs remain, all remaining configs are tried in one
      // round; if that also fails, the list empties and the method returns null.
      if (preferableConfigs.isEmpty() && !configs.isEmpty()) {
        preferableConfigs = configs;
      }
    }

    return null;
  }

  @NotNull
  private Collection<TypeScriptImportGraph> getIncludeGraphs(@NotNull VirtualFile scopeFile) {
    // With no configs, the graph for the scope file itself is used; a null graph yields an empty
    // list.
    final Collection<TypeScriptConfig> configs = getConfigFiles();
    if (configs.isEmpty()) {
      TypeScriptImportGraph graph = myConfigGraphCache.getGraph(scopeFile);
      return ContainerUtil.createMaybeSingletonList(graph);
    }

    Collection<? extends TypeScriptConfig> preferableConfigs = TypeScriptConfigUtil.getNearestParentConfigs(scopeFile, configs);
    // Graphs of the nearest-parent configs are preferred; if none of them contains the file, every
    // config is tried.
    if (!preferableConfigs.isEmpty()) {
      Collection<TypeScriptImportGraph> graphs = getIncludeGraphs(scopeFile, preferableConfigs);
      if (!graphs.isEmpty()) return graphs;
    }

    return getIncludeGraphs(scopeFile, configs);
  }

  @NotNull
  private Collection<TypeScriptImportGraph> getIncludeGraphs(@NotNull VirtualFile scopeFile, @NotNull Collection<? extends TypeScriptConfig> configs) {
    // Every graph is initialized, including ones the filter below then drops.
    List<TypeScriptImportGraph> graphs = StreamEx.of(configs).map(config -> myConfigGraphCache.getGraph(config)).toList();
    for (TypeScriptImportGraph graph : graphs) {
      graph.initialize(true);
    }

    return StreamEx.of(graphs).filter(el -> isGraphIncludeFile(el, scopeFile)).toList();
  }

  protected boolean isGraphIncludeFile(@NotNull TypeScriptImportGraph el, @NotNull VirtualFile scopeFile) {
    return el.containsFile(scopeFile);
  }


  @Override
  public void addChangeListener(@NotNull TypeScriptConfigsChangedListener listener) {
    myListeners.add(listener);
  }

  @Override
  public boolean hasConfigs() {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // Reading the value can trigger a full rebuild of the config list.
    Collection<TypeScriptConfig> configs = myConfigs.getValue();
    return !configs.isEmpty();
  }

  @Nullable
  @Override
  public TypeScriptConfig parseConfigFile(@NotNull VirtualFile file) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // The cached list is only searched when it is up to date, so this lookup never starts a
    // rescan.
    if (myConfigs.hasUpToDateValue()) {
      for (TypeScriptConfig config : myConfigs.getValue()) {
        if (file.equals(config.getConfigFile())) {
          return config;
        }
      }
    }

    // Unlike MAP_TO_CONFIG, this fallback parses the file without skipping probable library files.
    PsiFile psiFile = PsiManager.getInstance(myProject).findFile(file);
    if (psiFile != null) {
      return TypeScriptConfigBase.getConfig(psiFile);
    }

    return null;
  }

  private void afterUpdate(@NotNull Collection<TypeScriptConfig> configs) {
    if (myUpdater != null) {
      // In unit test mode the updater processes the configs directly; otherwise it only queues an
      // update.
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        myUpdater.processConfigsDirectory(configs);
      } else {
        myUpdater.queueToUpdate();
      }
    }

    // Called on every rebuild, still inside the provider's read action.
    for (TypeScriptConfigsChangedListener listener: myListeners) {
      listener.afterUpdate(configs);
    }
  }

  @Override
  @NotNull
  public ModificationTracker getTracker() {
    return myTracker;
  }

  @Override
  public boolean isImplicitIncludedNodeModulesFile(@NotNull Project project, @NotNull VirtualFile file, @NotNull VirtualFile topDirectory) {
    // Anything under a top directory named "@types" is included.
    if ("@types".contentEquals(topDirectory.getNameSequence())) return true;

    final PsiFile psiFile = myManager.findFile(file);
    // For a JS file that is not a CommonJS module, inclusion holds only if it is the file resolved
    // for the package in topDirectory; files with no PSI, non-JS files and CommonJS modules are
    // included.
    if (psiFile instanceof JSFile && !((JSFile)psiFile).isCommonJSModule()) {
      final VirtualFile result = JSExactFileReference.resolveForNpmPackages(
        topDirectory,
        new TypeScriptNodeReference.TypeScriptNodeModuleDirectorySearchProcessor(project)
      );

      return file.equals(result);
    }

    return true;
  }

  @NotNull
  @Override
  public Set<VirtualFile> getIncludedFiles(@NotNull VirtualFile file) {
    // Returns the nodes of the graph cached for this file.
    final TypeScriptImportGraph graph = myConfigGraphCache.getGraph(file);
    return graph.getNodes();
  }

  @NotNull
  @Override
  public List<TypeScriptConfig> getConfigFiles() {
    List<TypeScriptConfig> value = myConfigs.getValue();
    // A null cached value is turned into an empty list so callers need no null check.
    return value == null ? ContainerUtil.emptyList() : value;
  }
}

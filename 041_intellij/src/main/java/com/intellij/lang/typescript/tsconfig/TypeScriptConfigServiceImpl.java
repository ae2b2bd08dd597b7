/*
 * Keeps cached, path-sorted lists of the project's TypeScript config files and jsconfig.json
 * files, and uses them with per-config import graphs to decide which files a given file can see.
 * The TypeScript list's provider bumps the shared modification tracker before each rescan, then
 * runs the library updater and notifies listeners afterwards. getFilterId combines library file
 * ids with the import graphs of the configs that include the scope file. getAccessScope wraps that
 * predicate, and isAccessible memoizes it per pair of file ids. getPreferableConfig searches
 * outward through parent configs for one whose graph includes the file, and getPreferableJSConfig
 * falls back to jsconfig.json.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.frameworks.modules.JSExactFileReference;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.typescript.library.TypeScriptLibraryProvider;
import com.intellij.lang.typescript.modules.TypeScriptNodeReference;
import com.intellij.lang.typescript.tsconfig.graph.TypeScriptConfigGraphCache;
import com.intellij.lang.typescript.tsconfig.graph.TypeScriptImportGraph;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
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
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.containers.ConcurrentIntObjectMap;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.TIntHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptConfigServiceImpl implements TypeScriptConfigService, JSConfigService {

  @NotNull
  private final Project myProject;
  @NotNull
  private final CachedValue<List<VirtualFile>> myTypeScriptConfigs;

  @NotNull
  private final CachedValue<List<VirtualFile>> myJSConfigs;

  /**
   * Memo of access results: outer key is the scope file id, inner key is the referenced file id.
   * The outer map has soft values and is discarded whenever JSTypeUtils' type invalidation
   * dependency changes.
   */
  private final CachedValue<ConcurrentIntObjectMap<ConcurrentIntObjectMap<Boolean>>> myFilesMappings;
  /**
   * Incremented on every recomputation of the TypeScript config list, so anything keyed on this
   * tracker is invalidated when that list is rebuilt.
   */
  private final SimpleModificationTracker myVirtualConfigFilesTracker = new SimpleModificationTracker();
  @Nullable private final TypeScriptConfigLibraryUpdater myUpdater;
  @NotNull
  private final TypeScriptConfigGraphCache myConfigGraphCache;
  /**
   * Copy-on-write, so afterUpdate can iterate it while listeners are being added from other
   * threads.
   */
  private final Collection<TypeScriptConfigsChangedListener> myListeners = ContainerUtil.createLockFreeCopyOnWriteList();
  @NotNull
  private final PsiManager myManager;
  private final TypeScriptLibraryProvider myLibraryProvider;

  public TypeScriptConfigServiceImpl(@NotNull Project project,
                                     @Nullable TypeScriptConfigLibraryUpdater updater,
                                     @NotNull PsiManager manager,
                                     @NotNull TypeScriptLibraryProvider libraryProvider,
                                     @NotNull TypeScriptConfigGraphCache configGraphCache) {
    myProject = project;
    myUpdater = updater;
    myConfigGraphCache = configGraphCache;
    myManager = manager;
    myLibraryProvider = libraryProvider;
    myTypeScriptConfigs = CachedValuesManager.getManager(myProject)
                                                   .createCachedValue(new TypeScriptCachedConfigsProvider(), false);

    myJSConfigs = CachedValuesManager.getManager(myProject).createCachedValue(new JSCachedConfigsProvider(), false);

    // The map starts empty and is filled lazily by isAccessible.
    myFilesMappings = CachedValuesManager.getManager(myProject).createCachedValue(() -> CachedValueProvider.Result.create(
      ContainerUtil.createConcurrentIntObjectSoftValueMap(),
      JSTypeUtils.getTypeInvalidationDependency()), false);
  }

  /**
   * Called from the TypeScript provider's getFiles, so the tracker moves before the new list is
   * published.
   */
  private void beforeUpdate() {
    myVirtualConfigFilesTracker.incModificationCount();
  }

  public boolean isEnabled() {
    return true;
  }

  @Override
  public boolean isAccessible(@NotNull VirtualFile scope, @NotNull VirtualFile referenced) {
    if (scope.equals(referenced))  {
      return true;
    }

    // While indexes are unavailable every reference is allowed, whereas getAccessScope in dumb
    // mode rejects everything. Checking dumb mode here keeps that rejection out of the memo.
    if (!isEnabled() || DumbService.isDumb(myProject)) {
      return true;
    }

    // results are cached per scope file id and referenced file id
    if (scope instanceof VirtualFileWithId && referenced instanceof VirtualFileWithId) {
      final ConcurrentIntObjectMap<ConcurrentIntObjectMap<Boolean>> filesRefsMap = myFilesMappings.getValue();

      final int scopeId = ((VirtualFileWithId)scope).getId();
      ConcurrentIntObjectMap<Boolean> scopeFileMap = filesRefsMap.get(scopeId);
      if (scopeFileMap == null) {
        scopeFileMap = ContainerUtil.createConcurrentIntObjectMap();
        // If another thread installed a map for the same scope first, putIfAbsent returns it and
        // that map is used instead, so both threads share one inner map.
        final ConcurrentIntObjectMap<Boolean> prevValue = filesRefsMap.putIfAbsent(scopeId, scopeFileMap);
        if (prevValue != null) {
          scopeFileMap = prevValue;
        }
      }

      final int refId = ((VirtualFileWithId)referenced).getId();
      Boolean value = scopeFileMap.get(refId);
      // A missing entry means the pair has not been evaluated since the outer map was last
      // invalidated. The computed answer is then stored for later calls.
      if (value == null) {
        value = isAccessibleImpl(scope, referenced);
        scopeFileMap.put(refId, value);
      }

      return value.booleanValue();
    }

    return isAccessibleImpl(scope, referenced);
  }

  @NotNull
  @Override
  public Condition<VirtualFile> getAccessScope(@NotNull VirtualFile scope) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (DumbService.isDumb(myProject)) {
      return Conditions.alwaysFalse();
    }
    // The predicate is built once per call, and the returned condition reuses it for every file it
    // tests.
    final IntPredicate filterId = getFilterId(scope);
    return file -> filterId.contains(TypeScriptImportGraph.getFileId(file));
  }

  @NotNull
  @Override
  public IntPredicate getFilterId(@NotNull VirtualFile scope) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (DumbService.isDumb(myProject)) {
      return el -> false;
    }
    final int currentFileId = TypeScriptImportGraph.getFileId(scope);
    // When the scope file is itself a library file, it sees exactly the members of the matching
    // library id set. The set from getLibrariesIds(true) is tried before the one from
    // getLibrariesIds(false).
    TIntHashSet ids = myLibraryProvider.getLibrariesIds(true);
    if (ids.contains(currentFileId)) return ids::contains;
    ids = myLibraryProvider.getLibrariesIds(false);
    if (ids.contains(currentFileId)) return ids::contains;
    Collection<VirtualFile> configFiles = getConfigFiles();
    // With no TypeScript configs in the project, there is nothing to restrict by, so every id is
    // accepted.
    if (configFiles.isEmpty()) {
      return el -> true;
    }

    final TIntHashSet libraries = myLibraryProvider.getEffectiveLibrariesIds();
    TypeScriptImportGraph[] graphs = getPreferableIncludeParentGraphs(scope, configFiles);
    // No config both encloses and includes the scope, so the scope file's own import graph decides
    // instead.
    if (graphs.length == 0) {
      graphs = new TypeScriptImportGraph[]{myConfigGraphCache.getGraph(scope)};
    }
    final TypeScriptImportGraph[] finalGraphs = graphs;
    // An id is visible if it is an effective library or is contained in any selected graph.
    return id -> {
      if (libraries.contains(id)) {
        return true;
      }

      for (TypeScriptImportGraph graph : finalGraphs) {
        if (graph.containsId(id)) {
          return true;
        }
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
    // configs is a mutable copy that shrinks as candidate groups are rejected, while files stays
    // the full list used for the first lookup.
    Collection<VirtualFile> configs = new ArrayList<>(getConfigFiles());
    List<VirtualFile> files = getConfigFiles();
    Collection<? extends VirtualFile> preferableConfigs = TypeScriptConfigUtil.getNearestParentConfigFiles(scopeFile, files);
    while (!preferableConfigs.isEmpty()) {
      // Candidates that fail to parse are skipped. The first parsed config whose graph includes
      // the scope file wins.
      Optional<? extends TypeScriptConfig> preferable =
        StreamEx.of(preferableConfigs).map(this::parseConfigFile).nonNull().filter(el -> myConfigGraphCache.isConfigInclude(scopeFile, el))
                .findFirst();
      if (preferable.isPresent()) {
        return preferable.get();
      }
      configs.removeAll(preferableConfigs);
      // Searches again among the configs that are left, so a further-out parent can be found after
      // the nearer ones were rejected.
      preferableConfigs = TypeScriptConfigUtil.getNearestParentConfigFiles(scopeFile, configs);
      if (!preferableConfigs.isEmpty()) {
        continue;
      }

      // With nothing enclosing left but exactly one config remaining, that lone config is still
      // tried. For example, with tsconfigs in sibling directories a/ and b/ and a scope under b/
      // that b's config excludes, b's config is removed and a's config gets the next pass.
      if (configs.size() == 1) {
        preferableConfigs = configs;
      }
      else {
        break;
      }
    }
    return null;
  }

  @NotNull
  private TypeScriptImportGraph[] getPreferableIncludeParentGraphs(@NotNull VirtualFile scopeFile,
                                                                   @NotNull Collection<VirtualFile> configs) {
    if (configs.isEmpty()) {
      TypeScriptImportGraph graph = myConfigGraphCache.getGraph(scopeFile);
      return new TypeScriptImportGraph[]{graph};
    }
    // A single config is used directly, even if it does not enclose the scope. The result holds
    // only its graphs that include the scope and may be empty.
    if (configs.size() == 1) {
      return getIncludeGraphs(scopeFile, getConfigs(configs));
    }

    Collection<? extends VirtualFile> preferableConfigs = TypeScriptConfigUtil.getNearestParentConfigFiles(scopeFile, configs);
    if (!preferableConfigs.isEmpty()) {
      TypeScriptImportGraph[] graphs = getIncludeGraphs(scopeFile, getConfigs(preferableConfigs));
      if (graphs.length != 0) {
        return graphs;
      }
    }
    // An empty result tells getFilterId to fall back to the scope file's own graph.
    return EMPTY_GRAPH_ARRAY;
  }

  private static final TypeScriptImportGraph[] EMPTY_GRAPH_ARRAY = new TypeScriptImportGraph[0];

  @NotNull
  private TypeScriptImportGraph[] getIncludeGraphs(@NotNull VirtualFile scopeFile, @NotNull Collection<? extends TypeScriptConfig> configs) {
    TypeScriptImportGraph[] graphs = new TypeScriptImportGraph[configs.size()];
    // map2Array fills the presized array with one graph per config, in the collection's order.
    TypeScriptImportGraph[] graphs1 = ContainerUtil.map2Array(configs, graphs, myConfigGraphCache::getGraph);
    for (TypeScriptImportGraph graph : graphs1) {
      // Each graph is initialized before the membership test below reads it.
      graph.initialize(true);
    }

    return ContainerUtil.findAllAsArray(graphs1, el -> isGraphIncludeFile(el, scopeFile));
  }

  @Nullable
  @Override
  public TypeScriptConfig getPreferableJSConfig(@NotNull VirtualFile scopeFile) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    TypeScriptConfig tsConfig = getPreferableConfig(scopeFile);
    if (tsConfig != null) {
      return tsConfig;
    }
    List<VirtualFile> configs = myJSConfigs.getValue();

    if (configs.isEmpty()) {
      return null;
    }

    // Only the single nearest enclosing jsconfig.json is considered, and it counts only if its
    // include patterns match the scope file. Otherwise the result is null.
    VirtualFile parent = TypeScriptConfigUtil.getNearestParentConfigFile(scopeFile, configs);
    TypeScriptConfig config = parseConfigFile(parent);
    if (config == null) {
      return null;
    }
    TypeScriptFileImports structure = config.getConfigImportResolveStructure();
    return structure.includesInPattern(scopeFile) ? config : null;
  }

  private static boolean isGraphIncludeFile(@NotNull TypeScriptImportGraph el, @NotNull VirtualFile scopeFile) {
    return el.containsFile(scopeFile);
  }

  @Override
  public void addChangeListener(@NotNull TypeScriptConfigsChangedListener listener) {
    myListeners.add(listener);
  }

  @Override
  public boolean hasConfigs() {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    Collection<VirtualFile> configs = myTypeScriptConfigs.getValue();
    return !configs.isEmpty();
  }

  @Nullable
  @Override
  public TypeScriptConfig parseConfigFile(@Nullable VirtualFile file) {
    return TypeScriptConfigBase.parseAndCacheConfig(file, myManager);
  }

  private void afterUpdate(@NotNull Collection<VirtualFile> configs) {
    if (myUpdater != null) {
      // In unit-test and headless runs the updater processes the configs immediately on the
      // calling thread. Otherwise the work is only queued.
      if (ApplicationManager.getApplication().isUnitTestMode() || ApplicationManager.getApplication().isHeadlessEnvironment()) {
        myUpdater.processConfigsDirectory(configs);
      }
      else {
        myUpdater.queueToUpdate();
      }
    }

    for (TypeScriptConfigsChangedListener listener : myListeners) {
      listener.afterUpdate(configs);
    }
  }

  @Override
  @NotNull
  public ModificationTracker getConfigTracker(@Nullable VirtualFile file) {
    if (file == null) {
      return myVirtualConfigFilesTracker;
    }
    // Files with no preferable config share the global tracker.
    TypeScriptConfig config = getPreferableConfig(file);
    if (config == null) {
      return myVirtualConfigFilesTracker;
    }
    // The dependency collection is captured once, so a later change to which files the config
    // depends on is seen only through the global count.
    Collection<VirtualFile> dependencies = config.getDependencies();
    // The count is the global tracker plus each dependency's modification count. For example, a
    // tracker at 3 and dependencies at 10 and 5 give 18, and an edit to either dependency raises
    // the sum.
    return () -> {
      long result = myVirtualConfigFilesTracker.getModificationCount();
      for (VirtualFile dependency : dependencies) {
        result += dependency.getModificationCount();
      }
      return result;
    };
  }

  @NotNull
  @Override
  public ModificationTracker getTracker() {
    return myVirtualConfigFilesTracker;
  }

  @Override
  public boolean isImplicitIncludedNodeModulesFile(@NotNull Project project,
                                                   @NotNull VirtualFile file,
                                                   @NotNull VirtualFile topDirectory) {
    // Everything under a types directory counts as implicitly included.
    if (NodeModuleUtil.isTypesDir(topDirectory)) {
      return true;
    }

    PsiFile psiFile = myManager.findFile(file);
    // Files that are not JS files, and CommonJS modules, are accepted outright.
    if (!(psiFile instanceof JSFile) || ((JSFile)psiFile).isCommonJSModule()) {
      return true;
    }
    // For other modules, only the file that npm-style resolution from the package directory lands
    // on counts as included.
    VirtualFile result =
      JSExactFileReference.resolveForNpmPackages(topDirectory, new TypeScriptNodeReference.TypeScriptNodeModuleDirectorySearchProcessor(project));
    return file.equals(result);
  }

  @Override
  @NotNull
  public Set<VirtualFile> getIncludedFiles(@NotNull VirtualFile file) {
    final TypeScriptImportGraph graph = myConfigGraphCache.getGraph(file);
    return graph.getNodes();
  }

  private abstract static class CachedConfigsProvider implements CachedValueProvider<List<VirtualFile>> {
    @NotNull
    @Override
    public final Result<List<VirtualFile>> compute() {
      // The subclass hooks always run inside a read action, so index queries are allowed there.
      return ReadAction.compute(this::computeInReadAction);
    }

    @NotNull
    protected CachedValueProvider.Result<List<VirtualFile>> computeInReadAction() {
      final Collection<VirtualFile> virtualFiles = getFiles();

      // The list depends on VFS structure changes and on each found file, so adding, removing or
      // editing any config invalidates it.
      final Collection<Object> depends = new HashSet<>(virtualFiles.size() + 1);
      depends.add(VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS);
      depends.addAll(virtualFiles);

      // Sorting by path gives a deterministic order regardless of what order the index returns.
      List<VirtualFile> files = StreamEx.of(virtualFiles).sorted(Comparator.comparing(VirtualFile::getPath)).toList();
      return CachedValueProvider.Result.create(files, depends);
    }

    @NotNull
    protected abstract Collection<VirtualFile> getFiles();
  }

  private class TypeScriptCachedConfigsProvider extends CachedConfigsProvider {
    @NotNull
    @Override
    protected Collection<VirtualFile> getFiles() {
      beforeUpdate();
      Collection<VirtualFile> files =
        FileTypeIndex.getFiles(TypeScriptConfigFileType.INSTANCE, GlobalSearchScope.projectScope(myProject));
      assert files != null;
      return files;
    }

    @Override
    @NotNull
    protected CachedValueProvider.Result<List<VirtualFile>> computeInReadAction() {
      // afterUpdate is called on every recomputation, inside the read action, with the freshly
      // sorted list.
      final CachedValueProvider.Result<List<VirtualFile>> result = super.computeInReadAction();
      afterUpdate(result.getValue());
      assert result != null;
      return result;
    }
  }

  private class JSCachedConfigsProvider extends CachedConfigsProvider {
    @NotNull
    @Override
    protected Collection<VirtualFile> getFiles() {
      final Collection<VirtualFile> files =
        FilenameIndex.getVirtualFilesByName(myProject, "jsconfig.json", GlobalSearchScope.projectScope(myProject));
      assert files != null;
      return files;
    }
  }

  @NotNull
  private List<TypeScriptConfig> getConfigs(@NotNull Collection<? extends VirtualFile> files) {
    if (files.isEmpty()) {
      return Collections.emptyList();
    }
    // Files that parseConfigFile cannot turn into a config are dropped, so the result can be
    // shorter than the input.
    return ContainerUtil.mapNotNull(files, this::parseConfigFile);
  }

  @Override
  @Deprecated
  @NotNull
  public List<TypeScriptConfig> getConfigs() {
    final List<VirtualFile> files = myTypeScriptConfigs.getValue();
    return getConfigs(files);
  }

  @NotNull
  @Override
  public List<VirtualFile> getConfigFiles() {
    return myTypeScriptConfigs.getValue();
  }
}

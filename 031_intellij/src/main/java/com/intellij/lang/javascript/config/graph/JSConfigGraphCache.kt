/*
 * Keeps per-project import graphs for TypeScript configs, detached files (with or without a
 * config) and project-scope files, keyed by virtual file id. Callers ask for a graph, and a
 * missing one is built and published with putIfAbsent, so concurrent callers share one instance.
 * Workspace, root, library, VFS structure and low-memory events clear every cache. File content
 * edits only update affected graphs: in async mode the executor schedules rebuilds at once, and
 * otherwise files are queued and their edges are recalculated on the next lookup.
 */
package com.intellij.lang.javascript.config.graph

import com.intellij.concurrency.ConcurrentCollectionFactory
import com.intellij.javascript.nodejs.library.nodeModules.workspaceModel.NodeModulesDirectoryExcludeEntity
import com.intellij.javascript.nodejs.library.nodeModules.workspaceModel.NodeModulesDirectoryLibraryEntity
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil
import com.intellij.lang.javascript.TypeScriptFileType
import com.intellij.lang.javascript.config.JSFileImports
import com.intellij.lang.javascript.config.JSFileImportsImpl
import com.intellij.lang.typescript.tsconfig.JSFileImportsFactory
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService
import com.intellij.lang.typescript.tsconfig.TypeScriptImportsResolverProvider
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.AdditionalLibraryRootsListener
import com.intellij.openapi.roots.ModuleRootEvent
import com.intellij.openapi.roots.ModuleRootListener
import com.intellij.openapi.util.LowMemoryWatcher
import com.intellij.openapi.util.SimpleModificationTracker
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.ContentRootEntity
import com.intellij.platform.workspace.jps.entities.LibraryEntity
import com.intellij.psi.search.DelegatingGlobalSearchScope
import com.intellij.psi.search.FileTypeIndex
import com.intellij.util.Processor
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.containers.CollectionFactory
import com.intellij.util.containers.ConcurrentIntObjectMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.annotations.ApiStatus
import java.nio.file.Path

/**
 * Caches import graphs of TypeScript configs, detached files and project scope files.
 */
@Service(Service.Level.PROJECT)
@ApiStatus.Internal
class JSConfigGraphCache(
  private val myProject: Project,
  val cs: CoroutineScope,
) : Disposable {

  /**
   * Config graphs keyed by the config file's id. The values are strongly held, so they stay until
   * a reset or until getGraph replaces them because the config's resolve structure changed.
   */
  private val myCache: ConcurrentIntObjectMap<JSImportGraph> = ConcurrentCollectionFactory.createConcurrentIntObjectMap()

  /**
   * Graphs for files with no config, built with a file-scope resolver. The values are soft, so the
   * GC may drop them under memory pressure and they are rebuilt on the next request.
   */
  private val myDetachedFilesCache = ConcurrentCollectionFactory.createConcurrentIntObjectSoftValueMap<JSImportGraph>()

  /**
   * Graphs for detached files whose imports are resolved through a given config. Entries are
   * soft-valued like the other file caches.
   */
  private val myDetachedFilesInConfigContextCache = ConcurrentCollectionFactory.createConcurrentIntObjectSoftValueMap<JSImportGraph>()

  /**
   * Graphs rooted at single files, built with a project-scope resolver, with soft values.
   */
  private val myProjectScopeFilesCache = ConcurrentCollectionFactory.createConcurrentIntObjectSoftValueMap<JSImportGraph>()

  /**
   * Maps a types directory to the TypeScript files found under it by calcTypes. Both keys and
   * values are soft.
   */
  private val myTypesFiles = CollectionFactory.createConcurrentSoftMap<VirtualFile, Set<VirtualFile>>()

  /**
   * Read once at construction. It decides whether edits go to the build executor straight away
   * (async) or into myFilesToRecalculate, which is drained at the start of each lookup (sync).
   */
  private val isAsyncMode = Registry.`is`("js.import.graph.async.incremental.build")
  private val graphBuildExecutor = JSGraphBuildExecutor.getService(myProject)
  /**
   * Files edited since the last lookup in sync mode. A file is added only if some initialized
   * graph already contains it.
   */
  private val myFilesToRecalculate: MutableSet<VirtualFile> = ConcurrentCollectionFactory.createConcurrentSet()

  var slowdownGraphBuilding = false

  /**
   * Incremented only after processFilesToRecalculate has finished at least one queued file.
   * Graph-derived results can use it as a dependency.
   */
  val graphModificationTracker: SimpleModificationTracker = SimpleModificationTracker()

  init {
    // Collects workspace model events for the lifetime of the service scope. A change to content
    // roots, libraries, node_modules libraries or node_modules excludes drops all cached graphs.
    cs.launch {
      WorkspaceModel.getInstance(myProject).eventLog.collect { event ->
        val contentRootChanges = event.getChanges(ContentRootEntity::class.java)
        val libraryChanges = event.getChanges(LibraryEntity::class.java)
        val nodeModulesChanges = event.getChanges(NodeModulesDirectoryLibraryEntity::class.java)
        val nodeModulesExcludesChanges = event.getChanges(NodeModulesDirectoryExcludeEntity::class.java)
        if (!contentRootChanges.isEmpty() || !libraryChanges.isEmpty() || !nodeModulesChanges.isEmpty() || !nodeModulesExcludesChanges.isEmpty()) {
          reset(ResetReason.WORKSPACE_CHANGED)
        }
      }
    }

    // The connection is bound to this Disposable, so every subscription below ends when the
    // service is disposed.
    val connection = myProject.messageBus.connect(this)

    connection.subscribe(VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
      override fun after(events: List<VFileEvent>) {
        // When no graph is cached there is nothing to invalidate or recalculate, so the whole
        // batch is skipped.
        if (myCache.isEmpty() && myDetachedFilesCache.isEmpty() && myProjectScopeFilesCache.isEmpty()
            && myDetachedFilesInConfigContextCache.isEmpty()) {
          return
        }

        for (event in events) {
          if (!isAcceptableEvent(event)) continue

          // A content change, or a property change other than a rename, keeps the import structure
          // and is handled per file. A create, delete, move or rename resets every cache and ends
          // the loop, because the rest of the batch no longer matters.
          val isFileContentChange = event is VFileContentChangeEvent
                                    || event is VFilePropertyChangeEvent && !isFileNameChange(event)
          if (!isFileContentChange) {
            reset(ResetReason.VFS_CHANGES)
            break
          }

          val file = event.file ?: continue
          addToRebuildQueue(file)
        }
      }
    })

    connection.subscribe(ModuleRootListener.TOPIC, object : ModuleRootListener {
      override fun rootsChanged(event: ModuleRootEvent) {
        // Root changes that come only from the workspace model are already handled by the event
        // log collector above, so they are skipped here to avoid a second reset.
        if (event.isCausedByWorkspaceModelChangesOnly()) return

        reset(ResetReason.MODULE_ROOTS_CHANGED)
      }
    })

    connection.subscribe(AdditionalLibraryRootsListener.TOPIC, AdditionalLibraryRootsListener { _, _, _, _ ->
      reset(ResetReason.LIBRARY_ROOTS_CHANGED)
    })

    // Registered with this service as parent, so the watcher goes away on dispose. It fires only
    // after a GC that still left memory low.
    LowMemoryWatcher.register({ reset(ResetReason.LOW_MEMORY) }, LowMemoryWatcher.LowMemoryWatcherType.ONLY_AFTER_GC, this)
  }

  @RequiresReadLock
  fun getGraph(configPath: String): JSImportGraph? {
    val configFile = VfsUtil.findFile(Path.of(configPath), true)
    if (configFile == null) {
      LOG.warn("Cannot find config file $configPath")
      return null
    }
    val config = TypeScriptConfigService.Provider.parseConfigFile(myProject, configFile)
    return if (config != null) getGraph(config) else null
  }

  @RequiresReadLock
  fun getGraph(config: TypeScriptConfig): JSImportGraph {
    if (!isAsyncMode) {
      processFilesToRecalculate()
    }
    val configFile = config.configFile
    val id = JSImportGraph.getFileId(configFile)
    val references = config.configImportResolveStructure
    val graph = myCache[id]
    if (graph != null && graph.searcher != references) {
      var value = createValue(configFile, references, true)
      if (!myCache.replace(id, graph, value)) {
        value = myCache[id] ?: return createOrUseGraph(configFile, id, references)
      }
      return value
    }
    return graph ?: createOrUseGraph(configFile, id, references)
  }

  /**
   * Builds a graph and publishes it with putIfAbsent. If another thread won the race, its graph is
   * returned and the local one is discarded, so all callers see one instance per id.
   */
  private fun createOrUseGraph(configFile: VirtualFile, id: Int, references: JSFileImports): JSImportGraph {
    ProgressManager.checkCanceled()
    var value = createValue(configFile, references, false)
    val existingGraph = myCache.putIfAbsent(id, value)
    if (existingGraph != null) {
      value = existingGraph
    }

    return value
  }

  /**
   * A null config falls back to the file-scope graph in myDetachedFilesCache. Entries in the
   * config-context cache are keyed only by the file id, so a second call with a different config
   * returns the graph already cached for that file.
   */
  fun getFileScopeInConfigContextGraph(detachedFile: VirtualFile, config: TypeScriptConfig?): JSImportGraph {
    if (config == null) {
      return getFileScopeGraph(detachedFile)
    }

    return getGraphFromCache(
      detachedFile,
      myDetachedFilesInConfigContextCache,
      resolverFactory = { JSFileImportsImpl(myProject, config) }
    )
  }

  fun getFileScopeGraph(detachedFile: VirtualFile): JSImportGraph {
    return getGraphFromCache(
      detachedFile,
      myDetachedFilesCache,
      resolverFactory = { JSFileImportsFactory.createFileScopeImports(myProject, detachedFile) }
    )
  }

  fun getProjectScopeGraph(file: VirtualFile): JSImportGraph {
    return getGraphFromCache(
      file,
      myProjectScopeFilesCache,
      resolverFactory = { JSFileImportsFactory.createProjectScopeImports(myProject, file) }
    )
  }

  /**
   * The resolver factory is called only on a cache miss. Cached graphs here are never compared
   * against a new resolver and are replaced only after a reset or a soft-reference clear.
   */
  private fun getGraphFromCache(
    file: VirtualFile,
    cache: ConcurrentIntObjectMap<JSImportGraph>,
    resolverFactory: () -> JSFileImports
  ): JSImportGraph {
    if (!isAsyncMode) {
      processFilesToRecalculate()
    }
    val id = JSImportGraph.getFileId(file)
    var graph: JSImportGraph? = cache[id]
    if (graph != null) {
      return graph
    }
    graph = createValue(file, resolverFactory(), false)
    val existingValue = cache.putIfAbsent(id, graph)
    if (existingValue != null) {
      return existingValue
    }
    return graph
  }

  /**
   * Delegates to the build executor, which runs initGraph for the given graph.
   */
  fun ensureGraphInitialized(graph: JSImportGraph, initGraph: suspend () -> Unit) {
    graphBuildExecutor.ensureGraphInitialized(graph, initGraph)
  }

  /**
   * The queue used depends on isAsyncMode. Async schedules rebuilds directly, and sync defers the
   * work to the next lookup.
   */
  fun addToRebuildQueue(file: VirtualFile) {
    if (isAsyncMode) {
      checkAndScheduleGraphRebuild(file)
    }
    else {
      addToRecalculateQueue(file)
    }
  }

  /**
   * Lazily walks the graphs of all four caches. Every graph that reports isRebuildOnChange for the
   * file gets its own scheduled rebuild.
   */
  private fun checkAndScheduleGraphRebuild(file: VirtualFile) {
    val graphs = arrayOf(myCache, myDetachedFilesCache, myProjectScopeFilesCache, myDetachedFilesInConfigContextCache).asSequence()
      .flatMap { it.values() }

    for (graph in graphs) {
      if (!graph.isRebuildOnChange(file)) continue

      graphBuildExecutor.scheduleGraphRebuild(graph, file)
    }
  }

  @RequiresReadLock
  private fun addToRecalculateQueue(file: VirtualFile?) {
    if (file == null) return

    for (graph in myCache.values()) {
      if (graph.isInitialized && graph.containsFile(file)) {
        myFilesToRecalculate.add(file)
        return
      }
    }
    for (graph in myDetachedFilesCache.values()) {
      if (graph.isInitialized && graph.containsFile(file)) {
        myFilesToRecalculate.add(file)
        return
      }
    }
    for (graph in myProjectScopeFilesCache.values()) {
      if (graph.isInitialized && graph.containsFile(file)) {
        myFilesToRecalculate.add(file)
        return
      }
    }
  }

  /**
   * Synchronized, so only one thread drains the queue at a time. For each file, every initialized
   * graph containing it recalculates its edges. The finally block removes only the files whose
   * loop finished, so a cancellation partway through leaves the rest queued for the next call.
   */
  @Synchronized
  private fun processFilesToRecalculate() {
    val filesToRecalculate = myFilesToRecalculate
    ProgressManager.checkCanceled()
    if (filesToRecalculate.isEmpty()) return

    val toRemove = ArrayList<VirtualFile>()
    try {
      for (file in filesToRecalculate) {
        ProgressManager.checkCanceled()
        val consumer: (JSImportGraph) -> Unit = { graph ->
          if (graph.isInitialized) {
            if (graph.containsFile(file)) {
              graph.recalculateEdges(file)
            }
          }
        }
        myCache.values().forEach(consumer)
        myDetachedFilesCache.values().forEach(consumer)
        myProjectScopeFilesCache.values().forEach(consumer)
        toRemove.add(file)
      }
    }
    finally {
      for (file in toRemove) {
        filesToRecalculate.remove(file)
      }
      if (!toRemove.isEmpty()) {
        graphModificationTracker.incModificationCount()
      }
    }
  }

  @RequiresReadLock
  fun isConfigInclude(file: VirtualFile, config: TypeScriptConfig): Boolean {
    if (DumbService.isDumb(myProject)) return false
    val graph = getGraph(config)
    return graph.containsFile(file)
  }

  /**
   * Memoized calcTypes result. Two threads may both compute on a miss, but putIfAbsent keeps the
   * first stored set and both callers return that set.
   */
  fun getTypesFiles(types: VirtualFile): Set<VirtualFile> {
    var files = myTypesFiles[types]
    if (files != null) {
      return files
    }
    files = calcTypes(types)
    val prev = myTypesFiles.putIfAbsent(types, files)
    return prev ?: files
  }

  /**
   * Queries FileTypeIndex for TypeScript files across the whole project scope, narrowed to files
   * under types. Because isAncestor is called with strict=false, types itself counts when it is a
   * TypeScript file. The processor returns true, so every match is collected.
   */
  fun calcTypes(types: VirtualFile): Set<VirtualFile> {
    val files: MutableSet<VirtualFile> = VfsUtilCore.createCompactVirtualFileSet()
    val scope = DelegatingGlobalSearchScope.allScope(myProject)
    // restricts the search to files located under the types directory
    val searchScope = object : DelegatingGlobalSearchScope(scope) {
      override fun contains(file: VirtualFile): Boolean {
        return VfsUtilCore.isAncestor(types, file, false) && super.contains(file)
      }
    }
    FileTypeIndex.processFiles(
      TypeScriptFileType.INSTANCE,
      Processor { file: VirtualFile ->
        files.add(file)
        true
      },
      searchScope
    )
    return files
  }

  /**
   * Only LOW_MEMORY records cache statistics before clearing. Every reason then empties the four
   * graph caches and the types map, and resets the executor.
   */
  fun reset(reason: ResetReason = ResetReason.MANUALLY) {
    if (reason == ResetReason.LOW_MEMORY) {
      JSConfigGraphCacheUsagesCollector.logCacheStats(myCache, JSConfigGraphCacheUsagesCollector.CacheName.CONFIG_GRAPHS)
      JSConfigGraphCacheUsagesCollector.logCacheStats(myDetachedFilesCache, JSConfigGraphCacheUsagesCollector.CacheName.DETACHED_FILES)
      JSConfigGraphCacheUsagesCollector.logCacheStats(myDetachedFilesInConfigContextCache, JSConfigGraphCacheUsagesCollector.CacheName.DETACHED_FILES_IN_CONFIG_CONTEXT)
      JSConfigGraphCacheUsagesCollector.logCacheStats(myProjectScopeFilesCache, JSConfigGraphCacheUsagesCollector.CacheName.PROJECT_SCOPE_FILES)
    }

    if (LOG.isDebugEnabled) {
      LOG.debug("Reset graph cache: config graphs: ${myCache.size()} detached files: ${myDetachedFilesCache.size()} project scope files: ${myProjectScopeFilesCache.size()} reason: $reason")
    }

    myCache.clear()
    myDetachedFilesCache.clear()
    myDetachedFilesInConfigContextCache.clear()
    myProjectScopeFilesCache.clear()
    myTypesFiles.clear()
    graphBuildExecutor.reset()
  }

  /**
   * Disposal clears the caches through the default MANUALLY reason.
   */
  override fun dispose() {
    reset()
  }

  /**
   * Collects the current values of the four graph caches into a dump. The types map is not part of
   * it.
   */
  fun getCacheDump(): JSConfigGraphCacheDump {
    val configGraphs = myCache.values()
    val detachedFiles = myDetachedFilesCache.values()
    val detachedFilesInConfigContext = myDetachedFilesInConfigContextCache.values()
    val projectScopeFiles = myProjectScopeFilesCache.values()
    val cacheDump = JSConfigGraphCacheDump(configGraphs, detachedFiles, detachedFilesInConfigContext, projectScopeFiles)
    return cacheDump
  }

  companion object {
    val LOG = Logger.getInstance(JSConfigGraphCache::class.java)

    /**
     * Only the "name" property counts as a rename, so other property changes are treated like
     * content changes.
     */
    private fun isFileNameChange(event: VFilePropertyChangeEvent): Boolean {
      return "name" == event.propertyName
    }

    /**
     * Directories always pass. Files pass only when their name ends with one of the extensions the
     * imports resolver handles, and events with no file are rejected.
     */
    private fun isAcceptableEvent(event: VFileEvent): Boolean {
      val file = event.file ?: return false
      if (file.isDirectory) {
        return true
      }

      val extensions = TypeScriptImportsResolverProvider.getAllFileExtensionsWithDot()
      val extension = JSFileReferencesUtil.findExtension(file.name, extensions.toTypedArray())
      return extension != null
    }

    @JvmStatic
    fun getService(project: Project): JSConfigGraphCache = project.service()

    /**
     * The rebuild flag only changes the debug message. Building is the same either way.
     */
    private fun createValue(configOrRoot: VirtualFile, references: JSFileImports, rebuild: Boolean): JSImportGraph {
      if (LOG.isDebugEnabled) {
        LOG.debug("Requested " + (if (rebuild) "rebuild" else "build") + " graph for " + configOrRoot.path)
      }
      return create(references, configOrRoot)
    }

    @JvmStatic
    fun create(searcher: JSFileImports, rootFile: VirtualFile): JSImportGraph {
      return if (Registry.`is`("js.import.graph.async.incremental.build"))
        JSImportGraphAsync(searcher, rootFile)
      else
        JSImportGraph(searcher, rootFile)
    }
  }

  @ApiStatus.Internal
  enum class ResetReason {
    MANUALLY,
    LOW_MEMORY,
    WORKSPACE_CHANGED,
    VFS_CHANGES,
    MODULE_ROOTS_CHANGED,
    LIBRARY_ROOTS_CHANGED
  }
}

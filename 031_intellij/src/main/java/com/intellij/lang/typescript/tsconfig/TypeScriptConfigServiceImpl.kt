/*
 * Decides, per project, which tsconfig file governs a given file and which other files it may see,
 * using import graphs from JSConfigGraphCache. getPreferableConfig and isAccessible memoize their
 * answers in two file-id-keyed cached maps. Both maps are rebuilt empty whenever the
 * type-invalidation dependency, the VirtualFileManager or the graph modification tracker changes.
 * Config discovery walks up from a file's directory. It first yields each tsconfig.json and the
 * configs it references, then every file associated with the TypeScript config file type, sorted
 * by name priority. afterUpdate bumps getTracker's counter, queues a library update and notifies
 * every registered listener.
 */
package com.intellij.lang.typescript.tsconfig

import com.intellij.concurrency.ConcurrentCollectionFactory
import com.intellij.injected.editor.VirtualFileWindow
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider
import com.intellij.lang.javascript.config.JSConfigService
import com.intellij.lang.javascript.config.graph.JSConfigGraphCache
import com.intellij.lang.javascript.config.graph.JSImportGraph
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil
import com.intellij.lang.javascript.evaluation.JSTypeEvaluationLocationProvider
import com.intellij.lang.javascript.frameworks.modules.JSExactFileReference
import com.intellij.lang.javascript.library.typings.TypeScriptExternalDefinitionsRegistry
import com.intellij.lang.javascript.modules.NodeModuleUtil
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.lang.javascript.psi.JSTypeUtils
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil
import com.intellij.lang.typescript.library.TypeScriptLibraryProvider
import com.intellij.lang.typescript.modules.TypeScriptNodeSearchProcessor
import com.intellij.lang.typescript.resolve.GlobalSearchScopeWithIdFilter
import com.intellij.openapi.Disposable
import com.intellij.openapi.fileTypes.ExactFileNameMatcher
import com.intellij.openapi.fileTypes.FileNameMatcher
import com.intellij.openapi.fileTypes.ex.FileTypeManagerEx
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.Conditions
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.SimpleModificationTracker
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.openapi.vfs.newvfs.impl.StubVirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.ProjectScope
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.util.asSafely
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.containers.ConcurrentIntObjectMap
import com.intellij.util.containers.ContainerUtil

import java.util.ArrayDeque
import java.util.LinkedHashSet

import org.jetbrains.annotations.ApiStatus

class TypeScriptConfigServiceImpl(private val myProject: Project) : TypeScriptConfigService, JSConfigService {

  override val isEnabled: Boolean
    get() = true

  /**
   * Returned by getTracker and incremented only in afterUpdate, so dependents on it are
   * invalidated each time configs are reported as changed.
   */
  private val myVirtualConfigFilesTracker = SimpleModificationTracker()

  /**
   * A copy-on-write list lets afterUpdate iterate a snapshot while listeners are added or removed
   * concurrently from other threads.
   */
  private val myListeners: MutableList<TypeScriptConfigListener> = ContainerUtil.createLockFreeCopyOnWriteList()

  private val cachedValuesManager = CachedValuesManager.getManager(myProject)
  /**
   * Maps a file id to the config file chosen for it, or to NO_CONFIG to remember that none
   * matched. Values are soft, so a collected entry is simply recomputed by getPreferableConfig.
   */
  private val myFileToConfig = cachedValuesManager.createCachedValue({
                                                                       val map = ConcurrentCollectionFactory.createConcurrentIntObjectSoftValueMap<VirtualFile>()
                                                                       CachedValueProvider.Result.create<ConcurrentIntObjectMap<VirtualFile>>(map,
                                                                                                                                              JSTypeUtils.getTypeInvalidationDependency(),
                                                                                                                                              VirtualFileManager.getInstance(),
                                                                                                                                              JSConfigGraphCache.getService(myProject).getGraphModificationTracker())
                                                                     }, false)
  /**
   * Two-level memo for isAccessible: scope file id, then referenced file id, then the computed
   * accessibility.
   */
  private val myFilesMappings = cachedValuesManager
    .createCachedValue({
                         val map = ConcurrentCollectionFactory.createConcurrentIntObjectSoftValueMap<ConcurrentIntObjectMap<Boolean>>()
                         CachedValueProvider.Result.create<ConcurrentIntObjectMap<ConcurrentIntObjectMap<Boolean>>>(map,
                                                                                                                    JSTypeUtils.getTypeInvalidationDependency(),
                                                                                                                    VirtualFileManager.getInstance(),
                                                                                                                    JSConfigGraphCache.getService(
                                                                                                                      myProject).getGraphModificationTracker())
                       },
                       false)

  /**
   * Injected-fragment windows are unwrapped to their host file first. A file always sees itself,
   * and in dumb mode everything counts as accessible. Files without a persistent id cannot be
   * keyed, so they are computed every time.
   */
  override fun isAccessible(scope: VirtualFile, referenced: VirtualFile): Boolean {
    val scopeFile = scope.asSafely<VirtualFileWindow>()?.delegate ?: scope
    if (scopeFile == referenced || !isEnabled || DumbService.isDumb(myProject)) return true

    if (scopeFile !is VirtualFileWithId || referenced !is VirtualFileWithId) return isAccessibleImpl(scopeFile, referenced)

    val filesRefsMap = myFilesMappings.getValue()
    val scopeId = scopeFile.id

    var scopeFileMap = filesRefsMap.get(scopeId)
    if (scopeFileMap == null) {
      scopeFileMap = ConcurrentCollectionFactory.createConcurrentIntObjectMap<Boolean>()
      // putIfAbsent resolves a race between threads creating the inner map: the loser adopts the
      // winner's map, so entries are not written into a map nobody reads.
      val prevValue = filesRefsMap.putIfAbsent(scopeId, scopeFileMap)
      if (prevValue != null) {
        scopeFileMap = prevValue
      }
    }
    val key = referenced.id
    var value = scopeFileMap.get(key)
    // The get-then-put is not atomic, so concurrent callers may both compute the value; whichever
    // put runs last remains.
    if (value == null) {
      value = isAccessibleImpl(scopeFile, referenced)
      scopeFileMap.put(key, value)
    }
    return value
  }

  @RequiresReadLock
  override fun getAccessScope(scope: VirtualFile): Condition<VirtualFile> {
    if (DumbService.isDumb(myProject)) return Conditions.alwaysFalse<VirtualFile>()

    val filterId = getFilterId(scope, false)
    return Condition<VirtualFile> { f -> filterId.contains(JSImportGraph.getFileId(f)) }
  }

  override fun getFilterId(scope: VirtualFile) = getFilterId(scope, false)

  @RequiresReadLock
  override fun getFilterId(scope: VirtualFile, useProjectScopeGraph: Boolean): TypeScriptConfigService.IntPredicate {
    if (DumbService.isDumb(myProject)) return TypeScriptConfigService.IntPredicate { false }
    val currentFileId = JSImportGraph.getFileId(scope)
    val ids = TypeScriptLibraryProvider.getService(myProject).getLibrariesIds(true)
    if (ids.contains(currentFileId)) {
      return TypeScriptConfigService.IntPredicate { ids.contains(it) }
    }
    val customIds = TypeScriptLibraryProvider.getService(myProject).getLibrariesIds(false)
    if (customIds.contains(currentFileId)) {
      return TypeScriptConfigService.IntPredicate { customIds.contains(it) }
    }

    val libraries = TypeScriptLibraryProvider.getService(myProject).getEffectiveLibrariesIds()
    // Graph choice: first the type-evaluation location config's graph, if it contains the scope.
    // Otherwise a typings scope from the external definitions registry is returned directly.
    // Otherwise a library file accepts everything unless the project-scope graph was requested.
    // Otherwise the project-scope graph, the preferable config's graph, or the file-scope graph is
    // used.
    val graph = getPreferableIncludeParentGraph(scope) ?: run {
      val filterId = TypeScriptExternalDefinitionsRegistry.getTypingsScope(scope)
      if (filterId != null) return filterId
      if (!useProjectScopeGraph && ProjectScope.getLibrariesScope(myProject).accept(scope)) return TypeScriptConfigService.IntPredicate { true }
      if (useProjectScopeGraph) {
        JSConfigGraphCache.getService(myProject).getProjectScopeGraph(scope)
      }
      else {
        getPreferableConfig(scope)?.let { el ->
          JSConfigGraphCache.getService(myProject).getGraph(el)
        } ?: JSConfigGraphCache.getService(myProject).getFileScopeGraph(scope)
      }
    }
    // The graph is initialised before the predicate captures it; getIncludeGraph instead calls
    // initialize(true).
    graph.initialize()
    return TypeScriptConfigService.IntPredicate { id: Int -> libraries.contains(id) || graph.containsId(id) }
  }

  private fun isAccessibleImpl(scope: VirtualFile, file: VirtualFile): Boolean {
    return getAccessScope(scope).value(file)
  }

  /**
   * Picks the graph of the type-evaluation config, then that of the preferable config, each only
   * if it contains the scope file, else the file-scope graph. Unlike getFilterId, there is no
   * dumb-mode check and no library ids are added.
   */
  override fun getIsInGraphCondition(scope: VirtualFile): Condition<VirtualFile> {
    val graph = JSTypeEvaluationLocationProvider.getTypeEvaluationConfig()?.let {
      getIncludeGraph(scope, it)
    } ?: getPreferableConfig(scope)?.let { getIncludeGraph(scope, it) }
    ?: JSConfigGraphCache.getService(myProject).getFileScopeGraph(scope)

    return Condition<VirtualFile> { file -> graph.containsFile(file) }
  }

  /**
   * Null or invalid files return null without touching the cache. For example, the first call for
   * a.ts with no including config stores NO_CONFIG. A later call finds the sentinel and returns
   * null without searching again. The map holds the file, so a hit is still parsed through
   * parseConfigFile.
   */
  override fun getPreferableConfig(scopeFile: VirtualFile?): TypeScriptConfig? {
    if (scopeFile == null || !scopeFile.isValid) return null
    val map = myFileToConfig.getValue()
    val id = JSImportGraph.getFileId(scopeFile)
    val config = map.get(id)
    if (config != null) {
      return if (config != NO_CONFIG) parseConfigFile(config) else null
    }
    val impl = getPreferableConfigImpl(scopeFile)
    map.put(id, impl ?: NO_CONFIG)
    return parseConfigFile(impl)
  }

  /**
   * Directories never get a config. The search starts at the parent directory and takes the first
   * candidate that parses and includes the file. Because the sequence is lazy, later directories
   * are not scanned once a match is found.
   */
  private fun getPreferableConfigImpl(scopeFile: VirtualFile): VirtualFile? {
    if (scopeFile.isDirectory) {
      return null
    }
    return getNearestParentTsConfigsSequence(myProject, scopeFile.parent, false).firstOrNull { configFile ->
      val config = parseConfigFile(configFile)
      config != null && configGraphIncludesFile(scopeFile, config)
    }
  }

  /**
   * True for a TypeScript file matched by the config's include patterns, or whenever the graph
   * cache reports the config includes the file.
   */
  override fun configGraphIncludesFile(file: VirtualFile, tsConfig: TypeScriptConfig): Boolean {
    return (TypeScriptUtil.isTypeScriptFile(file) && tsConfig.include.accept(file)) ||
           JSConfigGraphCache.getService(myProject).isConfigInclude(file, tsConfig)
  }

  private fun getPreferableIncludeParentGraph(scopeFile: VirtualFile): JSImportGraph? {
    val config = TypeScriptConfigUtil.getTypeEvalLocationConfig(myProject, scopeFile)
    return config?.let { getIncludeGraph(scopeFile, it) }
  }

  /**
   * Returns null when the config's graph does not contain the file, so callers can fall through
   * their elvis chains.
   */
  private fun getIncludeGraph(scopeFile: VirtualFile, config: TypeScriptConfig): JSImportGraph? {
    val graph = JSConfigGraphCache.getService(myProject).getGraph(config)
    graph.initialize(true)
    return if (isGraphIncludeFile(graph, scopeFile)) graph else null
  }

  @RequiresReadLock
  override fun getPreferableJSConfig(scopeFile: VirtualFile): TypeScriptConfig? {
    val tsConfig = getPreferableConfig(scopeFile)
    if (tsConfig != null) return tsConfig
    val config = parseConfigFile(TypeScriptConfigUtil.getParentConfigWithName(scopeFile, "jsconfig.json"))
    if (config == null) return null
    return if (configGraphIncludesFile(scopeFile, config)) config else null
  }

  override fun parseConfigFile(file: VirtualFile?): TypeScriptConfig? {
    return TypeScriptConfigBase.parseAndCacheConfig(file, PsiManager.getInstance(myProject))
  }

  override fun getTracker(): ModificationTracker {
    return myVirtualConfigFilesTracker
  }

  override fun getGraphModificationTracker(): ModificationTracker {
    return JSConfigGraphCache.getService(myProject).getGraphModificationTracker()
  }

  /**
   * The project argument is not used; the PsiManager always comes from this service's project.
   */
  override fun isImplicitIncludedNodeModulesFile(project: Project, file: VirtualFile, topDirectory: VirtualFile): Boolean {
    return isImplicitIncludedNodeModulesFile(PsiManager.getInstance(myProject), file, topDirectory)
  }

  /**
   * Breadth-first walk over the resolver's out-files, starting from and including the given file.
   * The insertion-ordered set records discovery order and stops cycles. For example, if a leads to
   * b and b leads back to a, the result is {a, b} and the second a is skipped.
   */
  override fun getIncludedFiles(file: VirtualFile): Set<VirtualFile> {
    val resolver = JSFileImportsFactory.createFileScopeImports(myProject, file)
    val visited: MutableSet<VirtualFile> = LinkedHashSet()
    val queue = ArrayDeque<VirtualFile>()
    queue.add(file)
    while (!queue.isEmpty()) {
      ProgressManager.checkCanceled()
      val f = queue.remove()
      if (visited.add(f)) {
        queue.addAll(resolver.getOutFiles(f))
      }
    }
    return visited
  }

  /**
   * Unlike getPreferableConfig, this falls back to the first config found upward even if it does
   * not include the file.
   */
  override fun getPreferableOrParentConfig(scopeFile: VirtualFile?): TypeScriptConfig? {
    if (scopeFile == null) return null
    return getPreferableConfig(scopeFile)
           ?: parseConfigFile(getNearestParentTsConfigsSequence(myProject, scopeFile, false).firstOrNull())
  }

  /**
   * Bypasses the myFileToConfig cache and recomputes the search each call.
   */
  override fun getDirectIncludePreferableConfig(scopeFile: VirtualFile?): TypeScriptConfig? {
    if (scopeFile == null) return null
    val config = getPreferableConfigImpl(scopeFile)
    return parseConfigFile(config)
  }

  /**
   * With checkCurrentDirectoryOnly set, only configs found directly in each content root are
   * collected. Nothing removes a config that appears under more than one root.
   */
  override fun getRootConfigFiles(): List<VirtualFile> {
    return ProjectRootManager.getInstance(myProject).contentRoots.flatMapTo(ArrayList()) { fileOrDirectory ->
      getNearestParentTsConfigsSequence(myProject, fileOrDirectory, true)
    }
  }

  /**
   * File membership and the id filter both ask the same graph, so the id-based and file-based
   * checks agree.
   */
  override fun createConfigScope(config: TypeScriptConfig): GlobalSearchScope {
    val graph = JSConfigGraphCache.getService(myProject).getGraph(config)
    val scope = object : GlobalSearchScope() {
      override fun contains(file: VirtualFile) = graph.containsId(JSImportGraph.getFileId(file))
      override fun isSearchInModuleContent(aModule: Module) = true
      override fun isSearchInLibraries() = true
      override fun getProject() = myProject
    }
    return GlobalSearchScopeWithIdFilter(scope, { graph.containsId(it) })
  }

  /**
   * Each listener is called once per changed config, in list order.
   */
  override fun afterUpdate(configs: Collection<VirtualFile>) {
    myVirtualConfigFilesTracker.incModificationCount()
    myProject.getService(TypeScriptConfigLibraryUpdater::class.java).queueToUpdate()
    myListeners.forEach { el ->
      configs.forEach { config -> el.changed(config) }
    }
  }

  /**
   * Disposing parent unregisters the listener, tying its lifetime to that Disposable.
   */
  override fun addConfigListener(listener: TypeScriptConfigListener, parent: Disposable) {
    myListeners.add(listener)
    Disposer.register(parent) { myListeners.remove(listener) }
  }


  companion object {
    /**
     * Sentinel stored in myFileToConfig for files with no matching config; getPreferableConfig
     * turns it back into null and never parses it.
     */
    val NO_CONFIG: VirtualFile = object : StubVirtualFile() {
      override fun toString(): String {
        return "NO_CONFIG"
      }
    }

    private fun isGraphIncludeFile(el: JSImportGraph, scopeFile: VirtualFile): Boolean {
      return el.containsFile(scopeFile)
    }

    /**
     * Returns true for anything under a types directory, and for files that are not JSFile
     * (including when no PSI is found). It also returns true for CommonJS modules and for files
     * declaring an external TypeScript module. Otherwise it is true only if the file is what npm
     * package resolution from topDirectory yields.
     */
    @JvmStatic
    fun isImplicitIncludedNodeModulesFile(psiManager: PsiManager, file: VirtualFile, topDirectory: VirtualFile): Boolean {
      if (NodeModuleUtil.isTypesDir(topDirectory)) return true

      val psiFile = psiManager.findFile(file)
      if (!(psiFile is JSFile) || psiFile.isCommonJSModule || hasExternalTypeScriptModule(psiFile)) return true

      return file == JSExactFileReference.resolveForNpmPackages(topDirectory, TypeScriptNodeSearchProcessor.TS_PROCESSOR)
    }

    /**
     * Checks only TypeScript module declarations among the file's or module's stub children,
     * stopping at the first external one.
     */
    private fun hasExternalTypeScriptModule(psiFile: PsiFile?): Boolean {
      if (psiFile == null) return false
      return JSStubBasedPsiTreeUtil.getFilteredFileOrModuleChildrenStream(psiFile,
                                                                          JSExtendedLanguagesTokenSetProvider.TYPESCRIPT_MODULES,
                                                                          TypeScriptModule::class.java).anyMatch { m: TypeScriptModule -> isExternalTypeScriptModule(m) }

    }

    @JvmStatic
    @Deprecated("- use {@link #getNearestParentTsConfigsSequence(Project, VirtualFile, boolean)} instead.")
    @ApiStatus.ScheduledForRemoval
    fun getNearestParentTsConfigs(
      project: Project,
      fileOrDirectory: VirtualFile?,
      checkCurrentDirectoryOnly: Boolean,
    ): Collection<VirtualFile> =
      getNearestParentTsConfigsSequence(project, fileOrDirectory, checkCurrentDirectoryOnly).toList()

    /**
     * The start is the containing directory of a file. A directory, or any argument when
     * checkCurrentDirectoryOnly is set, is used as given. Results are lazy, and a config reached
     * from several directories or references may be yielded more than once across the walk.
     */
    @JvmStatic
    fun getNearestParentTsConfigsSequence(
      project: Project,
      fileOrDirectory: VirtualFile?,
      checkCurrentDirectoryOnly: Boolean
    ): Sequence<VirtualFile> {
      return if (fileOrDirectory == null || !fileOrDirectory.isValid) emptySequence()
      else {
        val startDir: VirtualFile?
        startDir = if (!checkCurrentDirectoryOnly && !fileOrDirectory.isDirectory) {
          fileOrDirectory.parent
        }
        else {
          fileOrDirectory
        }

        sequence {
          var dirToCheck = startDir
          while (dirToCheck != null) {
            ProgressManager.checkCanceled()
            dirToCheck.findChild("tsconfig.json")?.let {
              val seq = processConfigsWithReferences(it, PsiManager.getInstance(project))
              yieldAll(seq)
            }
            if (checkCurrentDirectoryOnly) {
              break
            }
            dirToCheck = dirToCheck.parent
          }

          // This runs after the upward tsconfig.json walk and starts again from the original
          // argument. It honours checkCurrentDirectoryOnly, and a file can appear again here.
          yieldAll(getNearestNonDefaultParentTsConfigs(fileOrDirectory, checkCurrentDirectoryOnly))
        }
      }
    }

    /**
     * The default isAccepted is evaluated afresh per top-level call, giving each call its own set
     * that is shared down the recursion. Output is depth-first pre-order. For example, if A
     * references B and B references A, the result is A then B, because the second A is rejected. A
     * config that fails to parse is still yielded, just without references.
     */
    private fun processConfigsWithReferences(
      configFile: VirtualFile,
      psiManager: PsiManager,
      isAccepted: (VirtualFile) -> Boolean = LinkedHashSet<VirtualFile>()::add,
    ): Sequence<VirtualFile> = if (!isAccepted(configFile)) {
      emptySequence()
    }
    else {
      var result = sequenceOf(configFile)
      val config = TypeScriptConfigBase.parseAndCacheConfig(configFile, psiManager)
                  ?: return result

      result += config.references.asSequence().flatMap {
        processConfigsWithReferences(it, psiManager, isAccepted)
      }

      result
    }

    /**
     * Lower index sorts earlier: tsconfig.json is 0 and tsconfig.test.json is 6.
     */
    internal val priority: Map<String, Int> =
      listOf("tsconfig.json", "tsconfig.editor.json", "tsconfig.app.json", "tsconfig.lib.json",
             "tsconfig.spec.json", "tsconfig.e2e.json", "tsconfig.test.json")
        .asSequence().mapIndexed { ind, config -> config to ind }.toMap()

    // Config file names that are never bound to a directory
    private val disallowList = setOf("tsconfig.base.json")

    /**
     * Unlike getNearestParentTsConfigsSequence, the start is a directory as given or a file's
     * parent regardless of checkCurrentDirectoryOnly. The file-type associations are read once per
     * call, before the lazy walk begins.
     */
    internal fun getNearestNonDefaultParentTsConfigs(
      fileOrDirectory: VirtualFile?, checkCurrentDirectoryOnly: Boolean,
    ): Sequence<VirtualFile> {
      if (fileOrDirectory == null || !fileOrDirectory.isValid) return emptySequence()

      val startDir: VirtualFile? = if (fileOrDirectory.isDirectory) fileOrDirectory else fileOrDirectory.parent

      // Exact-name matchers become plain names for direct findChild lookups, and the other
      // matchers are kept for scanning children.
      val (exactNames, other) = FileTypeManagerEx.getInstanceEx()
        .getAssociations(TypeScriptConfigFileType.INSTANCE)
        .partition {
          it is ExactFileNameMatcher
        }.let {
          it.first.map { el -> (el as ExactFileNameMatcher).fileName } to it.second
        }

      return sequence {
        var dirToCheck = startDir
        while (dirToCheck != null) {
          ProgressManager.checkCanceled()

          val tsConfigFileSequence =
            findMatchingFiles(dirToCheck, exactNames, other)
              .sortConfigFilesByNamePriority()

          yieldAll(tsConfigFileSequence)

          if (checkCurrentDirectoryOnly) {
            break
          }
          dirToCheck = dirToCheck.parent
        }
      }
    }

    /**
     * A file matching both an exact name and a pattern is yielded twice here;
     * sortConfigFilesByNamePriority's distinct collapses it.
     */
    internal fun findMatchingFiles(
      dirToCheck: VirtualFile, exactNames: List<String>, other: List<FileNameMatcher>,
    ): Sequence<VirtualFile> = sequence {
      for (name in exactNames) {
        dirToCheck.findChild(name)?.let { yield(it) }
      }
      if (other.isNotEmpty()) {
        // non-exact associations have to be matched against every child
        for (child in dirToCheck.children) {
          if (!child.isDirectory && other.any { it.acceptsCharSequence(child.name) }) {
            yield(child)
          }
        }
      }
    }

    /**
     * Names absent from priority map to null, which nullsFirst places before every listed name.
     * The sort is stable, so unlisted files keep discovery order. For example, tsconfig.app.json,
     * tsconfig.json, tsconfig.base.json and tsconfig.custom.json become tsconfig.custom.json,
     * tsconfig.json, tsconfig.app.json, with the base file dropped. Sorting consumes the whole
     * directory's sequence first.
     */
    internal fun Sequence<VirtualFile>.sortConfigFilesByNamePriority(): Sequence<VirtualFile> {
      val sorter = compareBy<VirtualFile, Int>(nullsFirst()) { configFile -> priority[configFile.name] }

      return this
        .distinct()
        .filter { it.name !in disallowList }
        .sortedWith(sorter)
    }
  }
}

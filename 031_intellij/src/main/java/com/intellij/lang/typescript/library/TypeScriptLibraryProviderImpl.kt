/*
 * Supplies the TypeScript standard-library declaration files that type evaluation sees, keeping a
 * bundled library set and a current set that may be a custom replacement built from it by
 * getLibraryCandidate. Both sets are created lazily under one lock and published through volatile
 * fields. Queries go through getEffectiveLibrary, which falls back to the bundled set when a
 * custom set holds invalid files and schedules a reload. Reloads come from the service directory
 * watcher or from a one-time disk refresh of bundled files per recorded version; each swaps the
 * set inside a write action and requests a project roots change. Per-file library choice follows
 * the tsconfig's noLib, lib and target options or, with no config, the file's JavaScript language
 * level.
 */
package com.intellij.lang.typescript.library

import com.intellij.ide.util.PropertiesComponent
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig.LanguageTarget
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.RootsChangeRescanningInfo
import com.intellij.openapi.roots.ex.ProjectRootManagerEx
import com.intellij.openapi.util.EmptyRunnable
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.SmartList
import com.intellij.util.ThreeState
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresReadLock
import it.unimi.dsi.fastutil.ints.IntSet
import java.util.HashSet

class TypeScriptLibraryProviderImpl(private val myProject: Project) : TypeScriptLibraryProvider {

  /**
   * One monitor guards the lazy creation of both library fields; the current-library getter reads
   * the bundled getter while holding it, which works because JVM monitors are reentrant.
   */
  private val initLock = Object()

  @Volatile
  private var _myBundledLibrary: TypeScriptLibraries? = null
  private var myBundledLibrary: TypeScriptLibraries
    get() {
      // Double-checked locking: the volatile read skips the lock once the field is set, and the
      // second read inside the lock stops two threads from building two instances.
      _myBundledLibrary?.let { return it }
      synchronized(initLock) {
        _myBundledLibrary?.let { return it }
        val bundledLibraries = TypeScriptLibraries()
        _myBundledLibrary = bundledLibraries
        // Starts the disk refresh of bundled files without forcing it; its completion callback
        // runs reloadBundledLibraries, which asserts it is on the event dispatch thread.
        asyncRefreshBundledVersion(Runnable { reloadBundledLibraries() }, bundledLibraries, false)
        return bundledLibraries
      }
    }
    set(value) {
      _myBundledLibrary = value
    }

  /**
   * Set once the refreshed bundled copy is published; after that, invalid bundled files only log a
   * warning instead of triggering another refresh.
   */
  @Volatile
  private var myBundledRefreshed: Boolean = false

  @Volatile
  private var _myCurrentLibrary: TypeScriptLibraries? = null
  private var myCurrentLibrary: TypeScriptLibraries
    get() {
      _myCurrentLibrary?.let { return it }
      synchronized(initLock) {
        _myCurrentLibrary?.let { return it }
        val libraryCandidate = getLibraryCandidate(myProject, myBundledLibrary)
        _myCurrentLibrary = libraryCandidate
        return libraryCandidate
      }
    }
    set(value) {
      _myCurrentLibrary = value
    }

  private fun reloadBundledLibraries() {
    ThreadingAssertions.assertEventDispatchThread()
    if (myProject.isDisposed) return
    if (myBundledRefreshed) return
    // The old instance is kept so that identity and modificationId comparisons below can tell
    // whether the current set pointed at it and whether anything changed.
    val oldLibrary = myBundledLibrary
    val bundledCopy = oldLibrary.copy()
    WriteAction.run<RuntimeException> {
      myBundledLibrary = bundledCopy
      // Only when no custom library is in use does the current set follow the new bundled
      // instance; a custom current set stays as it is.
      if (oldLibrary == myCurrentLibrary) {
        myCurrentLibrary = myBundledLibrary
      }
      // A roots change is requested only when the modification id differs, and never in unit test
      // mode.
      if (myBundledLibrary.modificationId != oldLibrary.modificationId &&
          !ApplicationManager.getApplication().isUnitTestMode) {
        LOG.info("Refresh roots after updating typescript libraries")
        refreshRoots()
      }
      // Set inside the write action even when nothing changed, so this reload runs at most once
      // per provider.
      myBundledRefreshed = true
    }
  }

  // Falls back to the bundled library while the custom one is invalid and schedules a reload
  @RequiresReadLock
  override fun getEffectiveLibrary(): TypeScriptLibraries {
    var result = myCurrentLibrary
    // Bundled sets are never swapped here; only an invalid custom set falls back.
    if (!result.isBundled && !result.isValid) {
      result = this.myBundledLibrary
      myCurrentLibrary = this.myBundledLibrary
      // Tied to the project's disposed condition so the reload is dropped once the project is
      // gone.
      ApplicationManager.getApplication().invokeLater(Runnable { reloadLibraries() }, myProject.disposed)
    }
    return result
  }

  init {
    // Property initializers above run first in declaration order, so the lock and fields exist
    // before the listener can fire.
    TypeScriptServiceDirectoryWatcher.getService(myProject).addListener { this.reloadLibraries() }
  }

  override fun getAllBundledLibraries(): Set<VirtualFile> {
    // Reading the bundled files may start a forced refresh when some of them are invalid.
    return myBundledLibrary.getAllLibs().filterAndRefreshIfRequiredBundled().asSet()
  }

  override fun getEffectiveLibrariesIds(): IntSet {
    return getEffectiveLibrary().allIds
  }

  override fun getAllCustomLibraries(): Set<VirtualFile> {
    val library = myCurrentLibrary
    // While the bundled set is current there are no custom files, so the result is empty.
    return if (library.isBundled) setOf()
    else library.getAllLibs().filterAndRefreshIfRequired(library).asSet()
  }

  override fun getLibrariesIds(bundled: Boolean): IntSet {
    // When no custom library is active both branches return the same set's ids.
    return if (bundled) myBundledLibrary.allIds else myCurrentLibrary.allIds
  }

  fun getCurrentLibraries(): Collection<VirtualFile> {
    val library = getEffectiveLibrary()
    return library.allLibs.filterAndRefreshIfRequired(library)
  }

  override fun getFileTypeRestrictedScope(moduleAndLibraryScope: GlobalSearchScope, file: VirtualFile): GlobalSearchScope {
    val config = getIncludeConfig(file)
    val library = getEffectiveLibrary()
    val predefinedLibrariesImpl: Collection<VirtualFile> = getPredefinedLibrariesImpl(file, config, library)
        .filterAndRefreshIfRequired(library)
    // The predefined library files are added to the given scope, and the result is then narrowed
    // by the file's config graph condition.
    val moduleAndLibrariesScope = moduleAndLibraryScope.uniteWith(GlobalSearchScope.filesScope(myProject, predefinedLibrariesImpl))
    return FileTypeRestrictedScope(
        TypeScriptConfigService.Provider.get(myProject).getIsInGraphCondition(file), moduleAndLibrariesScope,
        config,
        myProject)
  }

  override fun isLibraryFile(file: VirtualFile?): Boolean {
    return file != null &&
           myCurrentLibrary.includeFile(file)
  }

  fun isLibraryOrBundledLibraryFile(file: VirtualFile?): Boolean {
    return file != null &&
           (myCurrentLibrary.includeFile(file) ||
            myBundledLibrary != myCurrentLibrary && myBundledLibrary.includeFile(file))
  }

  fun isLibraryFileName(fileName: String): Boolean {
    return myCurrentLibrary.includeFileWithName(fileName)
  }

  private fun reloadLibraries() {
    ThreadingAssertions.assertEventDispatchThread()

    val libraryCandidate = getLibraryCandidate(myProject, myBundledLibrary)
    // Equal modification ids mean no write action and no rescan.
    if (libraryCandidate.modificationId != myCurrentLibrary.modificationId) {
      WriteAction.run<RuntimeException> {
        myCurrentLibrary = libraryCandidate
        refreshRoots()
      }
    }
  }

  private fun refreshRoots() {
    LOG.info("Root changed for updating the ts library")
    // Both callers run this inside WriteAction.run, which this assertion requires.
    ApplicationManager.getApplication().assertWriteAccessAllowed()
    ProjectRootManagerEx.getInstanceEx(myProject)
        .makeRootsChange(EmptyRunnable.getInstance(), RootsChangeRescanningInfo.RESCAN_DEPENDENCIES_IF_NEEDED)
  }

  override fun findLibraryByShortName(shortLibraryName: String): VirtualFile? {
    return getEffectiveLibrary().getLibraryByName(shortLibraryName)
  }

  private fun Collection<VirtualFile>.filterAndRefreshIfRequiredBundled(): Collection<VirtualFile> {
    // Invalid bundled files are taken as a sign that the bundled version on disk changed.
    val typescriptVersionChanged = VfsUtilCore.hasInvalidFiles(this)
    if (typescriptVersionChanged) {
      if (!myBundledRefreshed) {
        // Forced, so the stored version check in asyncRefreshBundledVersion is skipped.
        asyncRefreshBundledVersion(Runnable { reloadBundledLibraries() }, myBundledLibrary, true)
      }
      else {
        LOG.warn("Some of the typescript library files are invalidated after refresh")
      }
    }
    return if (typescriptVersionChanged) filter { it.isValid }.toSet() else this
  }

  private fun Collection<VirtualFile>.filterAndRefreshIfRequired(library: TypeScriptLibraries): Collection<VirtualFile> {
    if (library.isBundled) {
      return filterAndRefreshIfRequiredBundled()
    }
    // Custom libraries are never refreshed; invalid files are just filtered out.
    if (!VfsUtilCore.hasInvalidFiles(this)) {
      return this
    }
    return filter { it.isValid }.toSet()
  }

  override fun getPredefinedLibraries(file: VirtualFile): Set<VirtualFile> {
    val library = getEffectiveLibrary()
    return getPredefinedLibrariesImpl(file, getIncludeConfig(file),
                                      library).filterAndRefreshIfRequired(library).asSet()
  }

  private fun getIncludeConfig(scriptFile: VirtualFile): TypeScriptConfig? {
    return TypeScriptConfigUtil.getTypeEvalLocationConfig(myProject, scriptFile)
  }

  fun getPredefinedLibrariesImpl(file: VirtualFile,
                                 config: TypeScriptConfig?,
                                 library: TypeScriptLibraries): Set<VirtualFile> {
    if (config == null) {
      val jsLanguageLevel = DialectDetector.getConfiguredJSLevel(file, myProject)
      val dialect = DialectDetector.getLanguageDialect(file, myProject)

      // A JavaScript file at an ES6-compatible level gets the NEXT target; a TypeScript file or an
      // older JavaScript level maps through fromLanguageLevel.
      val target = if (dialect != null && dialect.optionHolder.isJavaScript && jsLanguageLevel.isES6Compatible) LanguageTarget.NEXT
      else LanguageTarget.fromLanguageLevel(jsLanguageLevel)

      return getLibraries(target, listOf(), library)
    }
    var noLib = ThreeState.UNSURE
    // Starting from UNSURE, mergeFlags returns the config value itself, so noLib is YES exactly
    // when config.noLib() is true.
    noLib = mergeFlags(noLib, config.noLib())
    // An explicit lib option replaces target-derived libraries, so the target is null and only the
    // named libs plus whatever getLibsForTarget gives for null are used.
    val defaultLibraryTarget = if (!config.noLib() &&
                                   config.getRawCompilerOption("lib") == null) {
      getDefaultLibraryTarget(config)
    }
    else {
      null
    }
    val configLibNames = config.libNames
    val libNames: List<String> = if (configLibNames.isNotEmpty()) SmartList(configLibNames) else emptyList()
    // With noLib on, the result is empty even if lib names were configured.
    if (noLib == ThreeState.YES) {
      return emptySet()
    }
    return getLibraries(defaultLibraryTarget, libNames, library)
  }

  fun getLibsForTarget(project: Project, target: LanguageTarget?): Set<VirtualFile> {
    return getEffectiveLibrary().getLibsForTarget(project, target)
  }

  private fun getLibraries(target: LanguageTarget?,
                           additionalLibs: List<String>,
                           library: TypeScriptLibraries): Set<VirtualFile> {
    val mainLibs = library.getLibsForTarget(myProject, target)
    if (additionalLibs.isEmpty()) {
      return mainLibs
    }
    else {
      // Copied so the set returned by getLibsForTarget is not changed when named libraries are
      // added.
      val result = HashSet(mainLibs)

      for (nextName in additionalLibs) {
        val nextLibs = library.getLibraries(myProject, nextName)

        // Files shared between named libraries collapse into one entry in the set.
        result.addAll(nextLibs)
      }

      return result
    }
  }

  companion object {
    val LOG = Logger.getInstance(TypeScriptLibraryProviderImpl::class.java)

    /**
     * Application-wide key holding the TypeScript version whose bundled files were last refreshed.
     */
    private const val TS_LIB_VERSION_KEY = "ts.lib.d.ts.version"

    // Refreshes the bundled library files once per TypeScript version unless forced
    private fun asyncRefreshBundledVersion(completeCallback: Runnable,
                                           bundled: TypeScriptLibraries,
                                           force: Boolean) {
      val currentVersionName = PropertiesComponent.getInstance().getValue(TS_LIB_VERSION_KEY)
      // Unforced calls return when the stored version already matches "5.9.3".
      if (!force && "5.9.3" == currentVersionName) return

      // The version is stored before the refresh finishes, so a later unforced call does not start
      // a second refresh.
      PropertiesComponent.getInstance().setValue(TS_LIB_VERSION_KEY, "5.9.3")
      val runImmediately = ApplicationManager.getApplication().isUnitTestMode
      // In unit test mode with no stored version, an unforced call only records the version and
      // skips the refresh and callback.
      if (!force && runImmediately && (currentVersionName == null)) {
        return
      }
      LOG.info("Start refreshing typescript libraries")
      val vFilesToRefresh = VfsUtil.markDirty(true, true, *VfsUtilCore.toVirtualFileArray(bundled.filesToRefresh))
      // Recursive refresh, asynchronous except in unit test mode; the callback runs when the
      // refresh completes.
      LocalFileSystem.getInstance().refreshFiles(vFilesToRefresh, !runImmediately, true) {
        LOG.info("End refreshing typescript libraries")
        completeCallback.run()
      }
    }

    private fun mergeFlags(accumulator: ThreeState, next: Boolean): ThreeState {
      // UNSURE adopts the next flag; otherwise the flags are ANDed, e.g. YES with false gives NO
      // and NO with true stays NO.
      return ThreeState.fromBoolean(if (accumulator == ThreeState.UNSURE) next else accumulator.toBoolean() && next)
    }

    private fun getDefaultLibraryTarget(config: TypeScriptConfig): LanguageTarget {
      val languageLevel = config.getLanguageTarget()
      val target: LanguageTarget = languageLevel
      return target
    }

    private fun <T> Collection<T>.asSet(): Set<T> {
      // Sets are returned as they are; other collections are copied into a HashSet, which drops
      // duplicates.
      return if (this is Set) this else HashSet(this)
    }
  }
}

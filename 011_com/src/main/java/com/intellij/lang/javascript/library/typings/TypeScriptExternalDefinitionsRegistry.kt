/*
 * Resolves which typings version fits a source package, installs typings packages into a
 * per-package, per-version folder under a shared root using the project's Node.js interpreter, and
 * keeps a persisted cache of each installed package's dependency names. Folders follow root /
 * getSourcePackageName(name) / version / node_modules / name, and every path helper in the
 * companion builds on the one before it. Installs run on a two-thread pool, and each package has
 * at most one install in flight per kind, tracked in a concurrent map. After installPackage
 * finishes, the VFS is refreshed and ensureExternalDefinitionsInstalled checks the result, which
 * also fills the dependency map that getState and loadState persist.
 */
package com.intellij.lang.javascript.library.typings

import com.intellij.javascript.nodejs.NodeSettings
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter
import com.intellij.javascript.nodejs.npm.registry.NpmRegistryService
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil
import com.intellij.lang.javascript.library.download.TypeScriptRelatedPackagesCollector
import com.intellij.lang.javascript.modules.PackageInstaller
import com.intellij.lang.typescript.library.download.TypeScriptDefinitionFilesDirectory
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.text.SemVer
import com.intellij.util.xmlb.annotations.Tag
import com.intellij.util.xmlb.annotations.XCollection
import com.intellij.webcore.packaging.PackageManagementService
import org.jetbrains.annotations.TestOnly
import org.jetbrains.annotations.ApiStatus
import java.io.File
import java.util.LinkedHashSet
import java.util.Optional
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Only the module dependency map is stored, in a storage whose roaming is disabled; the version
 * cache and in-flight installs live only in memory.
 */
@com.intellij.openapi.components.State(name = "TypeScriptExternalDefinitionsRegistry", storages = [Storage("\$CACHE_FILE\$", roamingType = RoamingType.DISABLED)])
@ApiStatus.Experimental
class TypeScriptExternalDefinitionsRegistry : PersistentStateComponent<TypeScriptExternalDefinitionsRegistry.State>, Disposable {

  /**
   * At most two installs run at once; further runnables wait in this executor's queue, and dispose
   * shuts it down.
   */
  private val executor = AppExecutorUtil.createBoundedApplicationPoolExecutor("TypeScript External Definitions Registry", 2)
  /**
   * Maps a package to the future returned to callers, which is the handle-derived future, so its
   * entry disappears when the install completes either way.
   */
  private val installingPackages = ConcurrentHashMap<TypeScriptPackageName, CompletableFuture<VirtualFile?>>()
  private val installingPackagesWithoutVfsRefresh = ConcurrentHashMap<TypeScriptPackageName, CompletableFuture<Path?>>()
  /**
   * Filled by collectModuleDependencies and by loadState; an empty set means the package was
   * scanned and has no dependencies, while a missing key means it was never scanned.
   */
  private val moduleDependencies = ConcurrentHashMap<TypeScriptPackageName, Set<String>>()
  /**
   * Optional.empty records a lookup that found no version, so later calls return null without
   * asking the registry again; failures and a null registry answer are not stored and are retried.
   */
  private var resolveDefinitionsVersionCache = ConcurrentHashMap<TypeScriptPackageName, Optional<SemVer>>()

  internal fun getCachedModuleDependencies(packageName: TypeScriptPackageName): Set<String>? {
    return moduleDependencies[packageName]
  }

  /**
   * Scans at most once per package: any cached entry, even an empty one, returns early. A null
   * version or a missing or invalid node_modules or module folder returns without storing
   * anything, so a later call tries again.
   */
  private fun collectModuleDependencies(typingsPackage: TypeScriptPackageName) {
    if (getCachedModuleDependencies(typingsPackage) != null) {
      return
    }
    if (LOG.isDebugEnabled) {
      LOG.debug("Collecting dependencies for $typingsPackage")
    }
    val typingsVersionPath = getTypingsVersionPath(typingsPackage) ?: return
    val nodeModulesDir = LocalFileSystem.getInstance()
                           .findFileByPath(FileUtil.join(typingsVersionPath, "node_modules"))?.takeIf { it.isValid } ?: return
    val moduleDir = nodeModulesDir.findFileByRelativePath(typingsPackage.name)?.takeIf { it.isValid } ?: return
    val packages = TypeScriptRelatedPackagesCollector(moduleDir, nodeModulesDir).collectFullPackageNames()
    moduleDependencies[typingsPackage] = packages
    if (LOG.isDebugEnabled) {
      LOG.debug("Collected dependencies for $typingsPackage: $packages")
    }
  }

  /**
   * Blocks the caller on the registry future. If getMatchedVersion finds nothing for the source
   * version, the first listed version is used instead, so null is cached only when the list is
   * empty. In unit-test mode only versions preset through setTypingsVersionForPackage are
   * returned.
   */
  fun findMatchedTypingsVersion(sourcePackage: TypeScriptPackageName): SemVer? {
    val cacheVal = resolveDefinitionsVersionCache[sourcePackage]
    if (cacheVal != null) {
      return cacheVal.orElse(null)
    }
    if (ApplicationManager.getApplication().isUnitTestMode) {
      return null
    }
    try {
      val typingsPackageName = getTypingsPackageName(sourcePackage.name)
      val packageVersions = NpmRegistryService.getInstance()
                              .getCachedOrFetchPackageVersionsFuture(typingsPackageName)
                              .get() ?: return null
      val matchedVersion: SemVer? = getMatchedVersion(sourcePackage.version, packageVersions.versions)
                                    ?: packageVersions.versions.firstOrNull()
      resolveDefinitionsVersionCache[sourcePackage] = Optional.ofNullable(matchedVersion)
      return matchedVersion
    }
    catch (e: Exception) {
      LOG.warn("An error occurred during resolving typings version for $sourcePackage", e)
    }
    return null
  }

  /**
   * Rebuilds the source package key from the typings name so that both overloads share one cache
   * entry.
   */
  fun findMatchedTypingsVersion(sourcePackageVersion: SemVer?, typingsPackageName: String): SemVer? {
    return findMatchedTypingsVersion(TypeScriptPackageName(getSourcePackageName(typingsPackageName), sourcePackageVersion))
  }

  /**
   * Returns an already completed null future when the project has no interpreter or the folder
   * cannot be made; otherwise the future yields the version folder (not the module folder) as a
   * VirtualFile, or null on failure. With no root folder, the path helpers throw out of this call.
   */
  fun installPackage(
    typingsPackage: TypeScriptPackageName,
    project: Project,
    indicator: ProgressIndicator?
  ): Future<VirtualFile?> {
    val failedFuture = CompletableFuture.completedFuture<VirtualFile?>(null)
    val interpreter = createInterpreter(project)
    if (interpreter == null) {
      if (LOG.isDebugEnabled) {
        LOG.debug("Unable to create interpreter for package installation: $typingsPackage")
      }
      return failedFuture
    }
    val installationDir = createInstallationDirectory(typingsPackage) ?: return failedFuture
    val future = CompletableFuture<VirtualFile?>()
    val installRunnable = Runnable {
      LOG.info("Installing typings package: $typingsPackage; path=${installationDir.path}")
      try {
        // The npm flag --ignore-scripts skips the package's lifecycle scripts. Any exception
        // thrown while building or running the installer is caught below and completes the future
        // with null.
        val installer = PackageInstaller(project, NodeSettings(NodeJsLocalInterpreter.castAndValidate(interpreter).interpreterSystemDependentPath), typingsPackage.name, typingsPackage.version?.parsedVersion, installationDir, object : PackageManagementService.Listener {
          override fun operationStarted(packageName: String?) {
            if (LOG.isDebugEnabled) {
              LOG.debug("Install operation started: $packageName")
            }
          }

          override fun operationFinished(packageName: String?, errorDescription: PackageManagementService.ErrorDescription?) {
            if (errorDescription != null) {
              LOG.warn("Install operation failed $typingsPackage: ${errorDescription.message}")
              future.complete(null)
              return
            }
            if (LOG.isDebugEnabled) {
              LOG.debug("Install operation finished: $typingsPackage")
            }
            val application = ApplicationManager.getApplication()
            val file = installationDir
            val name = typingsPackage
            // The recursive refresh runs first so the new files are known to the VFS before the
            // lookup below. The check then moves to a pooled thread. The indicator's modality
            // state lets the refresh run while that progress is shown.
            application.invokeLaterOnWriteThread(Runnable {
              VfsUtil.markDirtyAndRefresh(false, true, true, file)
              if (LOG.isDebugEnabled) {
                LOG.debug("VFS update successful: $name")
              }
              application.executeOnPooledThread {
                // Success needs package.json inside node_modules/<name>; this call also caches the
                // module's dependencies as a side effect.
                if (ensureExternalDefinitionsInstalled(name)) {
                  LOG.info("Package was installed successfully: $name")
                  future.complete(ApplicationManager.getApplication().runReadAction(Computable {
                    LocalFileSystem.getInstance().findFileByIoFile(file)
                  }))
                }
                else {
                  LOG.warn("Package was installed but not found in FS: $name")
                  future.complete(null)
                }
              }
            }, indicator?.modalityState ?: ModalityState.NON_MODAL)
          }
        }, "--ignore-scripts")
        installer.run(indicator ?: EmptyProgressIndicator())
      }
      catch (e: Exception) {
        LOG.warn("Error during installation of $typingsPackage", e)
        future.complete(null)
      }
    }
    // Only one installation per package runs at a time; the entry is dropped once it completes
    // The map holds this derived future rather than the raw one, so the entry is removed exactly
    // when the install finishes, whether it succeeded or not.
    val tracked = future.handle { file, _ ->
      installingPackages.remove(typingsPackage)
      return@handle file
    }
    // If an install of this package is already tracked, its future is returned and this call's
    // runnable and future are dropped unused, so the first caller's indicator and interpreter win.
    return installingPackages.putIfAbsent(typingsPackage, tracked)
           ?: tracked.also { executor.execute(installRunnable) }
  }

  /**
   * Installs the package like [installPackage], but leaves the VFS alone: the future gives the installed
   * module's directory on disk, or null when the install failed or the module has no package.json.
   */
  fun installPackageWithoutVfsRefresh(
    typingsPackage: TypeScriptPackageName,
    project: Project,
    indicator: ProgressIndicator?
  ): Future<Path?> {
    // Unlike installPackage, these early failures are not logged.
    val interpreter = createInterpreter(project) ?: return CompletableFuture.completedFuture(null)
    val installationDir = createInstallationDirectory(typingsPackage) ?: return CompletableFuture.completedFuture(null)
    val future = CompletableFuture<Path?>()
    val installRunnable = Runnable {
      LOG.info("Installing package without VFS refresh: $typingsPackage; path=${installationDir.path}")
      try {
        PackageInstaller(project, NodeSettings(NodeJsLocalInterpreter.castAndValidate(interpreter).interpreterSystemDependentPath), typingsPackage.name, typingsPackage.version?.parsedVersion, installationDir, object : PackageManagementService.Listener {
          override fun operationStarted(packageName: String?) {
          }

          override fun operationFinished(packageName: String?, errorDescription: PackageManagementService.ErrorDescription?) {
            if (errorDescription != null) {
              LOG.warn("Install operation failed $typingsPackage: ${errorDescription.message}")
              future.complete(null)
              return
            }
            // Checks through java.nio, so the VFS stays untouched, and no dependencies are
            // collected for this install.
            val modulePath = getExactModuleTypingsPath(typingsPackage)?.let { Paths.get(it) }
            future.complete(modulePath?.takeIf { Files.isRegularFile(it.resolve(PackageJsonUtil.FILE_NAME)) })
          }
        }, "--ignore-scripts").run(indicator ?: EmptyProgressIndicator())
      }
      catch (e: Exception) {
        LOG.warn("Error during installation of $typingsPackage", e)
        future.complete(null)
      }
    }
    // As with installPackage, one installation per package runs at a time
    val tracked = future.handle { path, _ ->
      installingPackagesWithoutVfsRefresh.remove(typingsPackage)
      return@handle path
    }
    return installingPackagesWithoutVfsRefresh.putIfAbsent(typingsPackage, tracked)
           ?: tracked.also { executor.execute(installRunnable) }
  }

  /**
   * True while an installation of the package runs or waits in the queue.
   */
  fun areExternalDefinitionsInstalling(packageName: TypeScriptPackageName): Boolean =
    installingPackages.containsKey(packageName) || installingPackagesWithoutVfsRefresh.containsKey(packageName)

  /**
   * Example: version 1.2.3 creates root/<source name>/1.2.3/node_modules, with its parents, and
   * returns the 1.2.3 folder. Returns null when the version is null or node_modules cannot be
   * created.
   */
  private fun createInstallationDirectory(typingsPackage: TypeScriptPackageName): File? {
    val installationPath = getTypingsVersionPath(typingsPackage) ?: run {
      if (LOG.isDebugEnabled) {
        LOG.debug("No path provided: $typingsPackage")
      }
      return null
    }
    val nodeModulesPath = FileUtil.join(installationPath, "node_modules")
    if (!FileUtil.createDirectory(File(nodeModulesPath))) {
      LOG.warn("Unable to create a node_modules directory for $typingsPackage: $installationPath")
      return null
    }
    return File(installationPath).takeIf(File::exists)
  }

  /**
   * The single path is refreshed from disk before the read action, and package.json is looked up
   * inside it. Only when package.json is found are the dependencies collected, so a folder without
   * it gives false and leaves the cache alone.
   */
  internal fun ensureExternalDefinitionsInstalled(typingsPackage: TypeScriptPackageName): Boolean {
    if (LOG.isDebugEnabled) {
      LOG.debug("Ensure external definitions installed: $typingsPackage")
    }
    val path = getExactModuleTypingsPath(typingsPackage) ?: return false
    if (LOG.isDebugEnabled) {
      LOG.debug("Module path: $path")
    }
    val dir = LocalFileSystem.getInstance().refreshAndFindFileByPath(path) ?: return false
    if (LOG.isDebugEnabled) {
      LOG.debug("Directory exists: $path")
    }
    return ReadAction.compute<Boolean, Throwable> {
      return@compute PackageJsonUtil.findChildPackageJsonFile(dir)?.let {
        if (LOG.isDebugEnabled) {
          LOG.debug("Existing module was found: $typingsPackage")
        }
        collectModuleDependencies(typingsPackage)
        return@compute true
      } ?: false
    }
  }

  /**
   * Null when the project has no Node.js interpreter configured; both install methods then give a
   * null result.
   */
  private fun createInterpreter(project: Project): NodeJsInterpreter? = NodeJsInterpreterManager.getInstance(project).interpreter

  override fun dispose() {
    executor.shutdownNow()
  }

  /**
   * Presets a cache entry so findMatchedTypingsVersion returns it even in unit-test mode, where no
   * registry lookup happens.
   */
  @TestOnly
  fun setTypingsVersionForPackage(sourcePackage: TypeScriptPackageName, version: SemVer) {
    resolveDefinitionsVersionCache[sourcePackage] = Optional.of(version)
  }

  /**
   * Serialized form of moduleDependencies, one module element per package.
   */
  data class State(@XCollection(propertyElementName = "modules") var dependencies: Collection<ModuleDependenciesState> = mutableListOf())

  /**
   * Default values let the XML serializer build an empty instance before it fills the fields.
   */
  @Tag("module")
  data class ModuleDependenciesState(@Tag("name") var name: String = "",
                                     @Tag("version") var version: String = "",
                                     @XCollection(propertyElementName = "dependencies", elementName = "dependency")
                                     var dependencies: Collection<String> = LinkedHashSet())

  /**
   * Snapshot of the map at call time, e.g. key (name, 1.2.3) with dependencies {a, b} becomes one
   * module element; a null version is written as an empty string.
   */
  override fun getState() =
    State(moduleDependencies
            .map { ModuleDependenciesState(it.key.name, it.key.version?.parsedVersion ?: "", it.value) }
            .toList())

  /**
   * Entries with an empty version are skipped. putIfAbsent keeps any dependencies already
   * collected in this session over stored ones.
   */
  override fun loadState(state: State) {
    state.dependencies.forEach {
      if (it.version.isNotEmpty()) {
        moduleDependencies.putIfAbsent(TypeScriptPackageName.from(it.name, it.version), it.dependencies.toSet())
      }
    }
  }

  companion object {

    internal val LOG: Logger = Logger.getInstance(TypeScriptExternalDefinitionsRegistry::class.java)

    /**
     * Same key as the literal read by isEnabled, which counts as enabled when the key is not set.
     */
    const val REGISTRY_KEY: String = "typescript.external.type.definitions"

    @JvmStatic
    fun getInstance(): TypeScriptExternalDefinitionsRegistry =
      service()

    @JvmStatic
    fun isEnabled(): Boolean =
     Registry.`is`("typescript.external.type.definitions", true)

    /**
     * Static, so one value is shared by every registry instance and test.
     */
    @TestOnly
    private var testTypingsRootPath: String? = null

    /**
     * In unit-test mode this is the test root and may be null; otherwise it is the global
     * auto-download types folder.
     */
    fun getRootDefinitionsDir() = if (ApplicationManager.getApplication().isUnitTestMode)
      getTestTypingsRootPath()
    else
      TypeScriptDefinitionFilesDirectory.getGlobalAutoDownloadTypesDirectoryPath()

    /**
     * Matches by substring, not prefix: any file whose path contains the canonical root counts and
     * gets an always-true predicate. Other files, and all files in unit-test mode without a test
     * root, get null.
     */
    fun getTypingsScope(file: VirtualFile) : TypeScriptConfigService.IntPredicate? {
      if (ApplicationManager.getApplication().isUnitTestMode && getTestTypingsRootPath() == null) {
        return null
      }
      val path = getRootDefinitionsDir().let(FileUtil::toCanonicalPath)
      return if (file.path.contains(path)) TypeScriptConfigService.IntPredicate { true } else null
    }

    /**
     * Example: root /r gives /r joined with getSourcePackageName of the typings name. The return
     * inside let leaves the function directly, so the throw happens only when there is no root
     * folder.
     */
    @JvmStatic
    fun getTypingsContainerPath(typingsPackage: TypeScriptPackageName): String =
      getRootDefinitionsDir()?.let {
        return FileUtil.join(it, getSourcePackageName(typingsPackage.name))
      } ?: throw RuntimeException("Missing root path")

    /**
     * Null when the package has no version; otherwise the container path plus the parsed version,
     * e.g. /r/<source name>/1.2.3.
     */
    @JvmStatic
    fun getTypingsVersionPath(typingsPackage: TypeScriptPackageName): String? =
      typingsPackage.version?.let {
        FileUtil.join(getTypingsContainerPath(typingsPackage), it.parsedVersion)
      }

    /**
     * Example: /r/<source name>/1.2.3/node_modules/<typings name>; this is the folder that must
     * hold package.json for an install to count.
     */
    @JvmStatic
    fun getExactModuleTypingsPath(typingsPackage: TypeScriptPackageName): String? =
      getTypingsVersionPath(typingsPackage)?.let {
        FileUtil.join(it, "node_modules", typingsPackage.name)
      }

    /**
     * Like [getExactModuleTypingsPath], but throws [TypingsNotReadyException] while there is no directory
     * to install packages into.
     */
    @JvmStatic
    @Throws(TypingsNotReadyException::class)
    fun getExactModuleTypingsPath(packageName: TypeScriptPackageName, @Suppress("UNUSED_PARAMETER") project: Project): String? {
      if (getRootDefinitionsDir() == null) {
        throw TypingsNotReadyException("No directory for external definitions: $packageName")
      }
      return getExactModuleTypingsPath(packageName)
    }

    /**
     * Test hook read by getRootDefinitionsDir and getTypingsScope in unit-test mode.
     */
    @JvmStatic
    fun getTestTypingsRootPath() = testTypingsRootPath

    /**
     * Setting null makes getTypingsScope return null for every file in unit-test mode.
     */
    @JvmStatic
    fun setTestTypingsRootPath(path: String?) {
      testTypingsRootPath = path
    }
  }
}

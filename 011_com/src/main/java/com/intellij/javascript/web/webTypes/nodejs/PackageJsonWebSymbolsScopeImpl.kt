/*
 * Tracks which web-types definitions a package.json and the node modules reachable from it
 * contribute to this symbols scope. packagesInfo collects the relevant package.json files (own,
 * node_modules of each ancestor, and Yarn PnP installs). reconcile compares them with the current
 * contributions and returns an UpdatesList of deferred actions. runUpdates then applies all
 * removals before all additions and bumps modCount. Most state changes are wrapped as scheduled
 * actions, so nothing observable changes until the caller runs the list.
 */
package com.intellij.javascript.web.webTypes.nodejs

import com.intellij.javascript.nodejs.PackageJsonData
import com.intellij.javascript.nodejs.library.yarn.YarnPnpManager
import com.intellij.javascript.web.webTypes.js.JSSymbolResolver
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil
import com.intellij.lang.javascript.modules.NodeModuleUtil
import com.intellij.model.Pointer
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.util.CachedValuesManager
import com.intellij.util.SmartList
import com.intellij.webSymbols.webTypes.WebTypesEmbeddedDefinitionsLoader
import com.intellij.webSymbols.webTypes.WebTypesEmbeddedIconLoader
import com.intellij.webSymbols.webTypes.WebTypesFileSystemIconLoader
import com.intellij.webSymbols.webTypes.WebTypesSymbol.Location
import com.intellij.webSymbols.webTypes.WebTypesSymbolTypeSupport
import com.intellij.webSymbols.webTypes.WebTypesSymbolsScopeBase
import com.intellij.webSymbols.webTypes.json.SourceBase
import com.intellij.webSymbols.webTypes.json.WebTypes
import com.intellij.webSymbols.webTypes.readWebTypes

/**
 * Symbols scope rooted at one package.json file; pointers to it come from the provider given by
 * its creator.
 */
internal class PackageJsonWebSymbolsScopeImpl(
  private val project: Project,
  internal val packageJson: VirtualFile,
  private val pointerProvider: () -> Pointer<PackageJsonWebSymbolsScopeImpl>,
) : WebTypesSymbolsScopeBase() {

  /**
   * One PackageJsonContributions per selected package.json; entries are added during reconcile
   * itself but dropped only inside a scheduled removal.
   */
  internal val registeredWebTypes: MutableMap<VirtualFile, PackageJsonContributions> = mutableMapOf()
  /**
   * Keyed by package name; holds definitions taken from the embedded or npm loaders rather than
   * from a file inside the package.
   */
  private val embeddedOrNpmWebTypes = mutableMapOf<String, WebTypes>()
  /**
   * package.json files that the last applied reconcile found neither enabled nor declaring
   * web-types; replaced only in a scheduled addition.
   */
  private var modulesWithoutWebTypes: Set<VirtualFile> = emptySet()

  override fun createPointer(): Pointer<PackageJsonWebSymbolsScopeImpl> {
    return pointerProvider()
  }

  /**
   * Starts with the root file, then adds modules found from every package.json from the root
   * upward. directDependencies is the union of all dependency names declared by those ancestor
   * files.
   */
  internal val packagesInfo: PackagesInfo get() {
    val enabledPackages = getAllEnabledPackages()
    val result = mutableListOf(packageJson)
    val yarnPnpManager = YarnPnpManager.getInstance(project)
    val directDependencies = mutableSetOf<String>()

    // Returning true keeps the walk going through every ancestor package.json.
    PackageJsonUtil.processUpPackageJsonFilesInAllScope(packageJson) {
      directDependencies.addAll(PackageJsonData.getOrCreate(it).allDependencies)
      result.addAll(getAllModulesPackageJsons(it, enabledPackages))
      true
    }

    // Under Yarn PnP, packages are resolved through the manager instead of node_modules; distinct
    // avoids resolving a name both enabled and declared twice.
    if (yarnPnpManager.isUnderPnp(packageJson)) {
      result.addAll(enabledPackages.asSequence()
                      .plus(directDependencies)
                      .distinct()
                      .mapNotNull { dependencyName ->
                        yarnPnpManager.findInstalledPackageDir(packageJson, dependencyName)
                          ?.findChild(PackageJsonUtil.FILE_NAME)
                      })
    }
    return PackagesInfo(directDependencies,
                        result.asSequence()
                          .map { PackageJsonData.getOrCreate(it) }
                          .toList())
  }

  /**
   * Computes the difference between packagesInfo and the registered contributions, returning
   * deferred actions for the caller to run.
   */
  internal fun reconcile(packagesInfo: PackagesInfo): UpdatesList {
    val updatesList = UpdatesList()

    val enabledPackages = getAllEnabledPackages()
    val nodeModulesJsons: List<PackageJsonData> = packagesInfo.jsonData

    // Splits by a boolean key: true keeps data that is enabled by name or lists web-types files,
    // false keeps only the package.json files. A package named foo with an empty webTypes field
    // that isn't enabled lands in the false set.
    val (webTypesJsons, nonWebTypesJsons) =
      nodeModulesJsons.groupBy {
        enabledPackages.contains(it.name) || it.webTypes.isNotEmpty()
      }.let {
        it[true].orEmpty() to (it[false]?.mapTo(HashSet()) { data -> data.packageJsonFile } ?: emptySet<VirtualFile>())
      }
    // Set equality, so an update is scheduled only when the set actually changed.
    if (nonWebTypesJsons != modulesWithoutWebTypes) {
      updatesList.scheduleAddition {
        modulesWithoutWebTypes = nonWebTypesJsons
      }
    }

    // Starts with every registered file; each file still selected is taken out, and any left over
    // are cleared and dropped in the removal phase.
    val toRemove = registeredWebTypes.keys.toMutableSet()
    // These names are passed as loadedPackages, so a package present through its own package.json
    // suppresses embedded or npm loading under the same name.
    val pkgNames = webTypesJsons.mapNotNullTo(HashSet()) { it.name }
    for (data in webTypesJsons) {
      val jsonFile = data.packageJsonFile
      toRemove.remove(jsonFile)
      registeredWebTypes
        .computeIfAbsent(jsonFile) { PackageJsonContributions() }
        .refresh(data, updatesList)
    }
    if (toRemove.isNotEmpty()) {
      updatesList.scheduleRemoval {
        toRemove.forEach { registeredWebTypes.remove(it)?.clear() }
      }
    }

    reconcileEmbeddedWebTypes(packagesInfo.directDependencies, pkgNames, updatesList)
    return updatesList
  }

  private fun getAllEnabledPackages(): Set<String> {
    val result = mutableSetOf<String>()
    for (pkgName in WebTypesNpmLoader.webTypesEnabledPackages.asSequence()
      .plus(WebTypesEmbeddedDefinitionsLoader.getWebTypesEnabledPackages(project))) {
      result.add(pkgName)
      if (pkgName.startsWith('@')) {
        result.add(pkgName.takeWhile { it != '/' })
      }
    }
    return result
  }

  /**
   * For each enabled package, a loaded embedded/npm entry is removed once the package's own file
   * supplies it or it is neither a direct dependency nor enabled by default. An unloaded one is
   * added only when none of those conditions block it.
   */
  private fun reconcileEmbeddedWebTypes(
    directDependencies: Set<String>,
    loadedPackages: Set<String>,
    updatesList: UpdatesList,
  ) {
    val enabledByDefault = WebTypesEmbeddedDefinitionsLoader.getPackagesEnabledByDefault(project)
    for (pkg in WebTypesEmbeddedDefinitionsLoader.getWebTypesEnabledPackages(project)
      .plus(WebTypesNpmLoader.webTypesEnabledPackages)) {
      val loadedFromFile = pkg in loadedPackages
      val loadedAsEmbeddedOrNpm = pkg in embeddedOrNpmWebTypes
      val dontLoadAsEmbeddedOrNpm = pkg !in directDependencies && pkg !in enabledByDefault
      if (loadedAsEmbeddedOrNpm && (loadedFromFile || dontLoadAsEmbeddedOrNpm)) {
        updatesList.scheduleRemoval {
          embeddedOrNpmWebTypes.remove(pkg)?.let {
            removeWebTypes(it)
          }
        }
      }
      else if (!loadedAsEmbeddedOrNpm && !loadedFromFile && !dontLoadAsEmbeddedOrNpm) {
        updatesList.scheduleAddition {
          // Embedded definitions are tried first with no version; the npm loader is the fallback
          // and has no icon loader.
          val result = WebTypesEmbeddedDefinitionsLoader.forPackage(project, pkg, null)
          if (result != null) {
            val (pluginDescriptor, webTypes) = result
            embeddedOrNpmWebTypes[pkg] = webTypes
            addWebTypes(webTypes, WebTypesJsonOriginImpl(webTypes,
                                                         WebTypesSymbolTypeSupport.get(webTypes, project),
                                                         null, null,
                                                         WebTypesEmbeddedIconLoader(pluginDescriptor)::loadIcon, null))
          }
          else {
            val webTypes = WebTypesNpmLoader.forPackage(pkg, null)
            if (webTypes != null) {
              embeddedOrNpmWebTypes[pkg] = webTypes
              addWebTypes(webTypes, WebTypesJsonOriginImpl(webTypes,
                                                           WebTypesSymbolTypeSupport.get(webTypes, project),
                                                           null, null, { null }, null))
            }
          }
        }
      }
    }
  }

  /**
   * Looks up each enabled or declared name as a relative path under this package.json's
   * node_modules, keeping only directories that contain a package.json; empty when there is no
   * node_modules.
   */
  private fun getAllModulesPackageJsons(packageJson: VirtualFile, enabledPackages: Set<String>): Sequence<VirtualFile> {
    val nodeModules = NodeModuleUtil.findNodeModulesByPackageJson(packageJson) ?: return emptySequence()
    val allDependencies = PackageJsonData.getOrCreate(packageJson).allDependencies
    return (enabledPackages + allDependencies)
      .asSequence()
      .mapNotNull { nodeModules.findFileByRelativePath(it) }
      .filter { it.isDirectory }
      .mapNotNull { it.findChild(PackageJsonUtil.FILE_NAME) }
  }

  /**
   * Icons are looked up on the file system relative to the context files first, then in the
   * plugin's resources when a descriptor is given. forceVersion, when non-null, replaces
   * webTypes.version.
   */
  private fun addWebTypes(pluginDescriptor: PluginDescriptor?, webTypes: WebTypes, forceVersion: String? = null, vararg contextFiles: VirtualFile) {
    val context = contextFiles.toList()
    val pluginLoader = pluginDescriptor?.let { WebTypesEmbeddedIconLoader(it) }
    val fileLoader = WebTypesFileSystemIconLoader(context)
    val support = WebTypesSymbolTypeSupport.get(webTypes, project, context)
    val sourceLocationResolver = createSourceSymbolLocationResolver(webTypes, context)
    val sourceSymbolResolver = createSourceSymbolResolver(context)
    val iconLoader: (String) -> javax.swing.Icon? = { path -> fileLoader.loadIcon(path) ?: pluginLoader?.loadIcon(path) }
    addWebTypes(webTypes,
                WebTypesJsonOriginImpl(webTypes,
                                       support,
                                       sourceLocationResolver,
                                       sourceSymbolResolver,
                                       iconLoader,
                                       forceVersion ?: webTypes.version))
  }

  private fun createSourceSymbolResolver(
    context: List<VirtualFile>,
  ): (Location, UserDataHolderEx) -> PsiElement? {
    // Resolution result is cached on the given holder, so repeated lookups for the same holder
    // reuse it while the cached value is valid.
    return { location, cacheHolder ->
      CachedValuesManager.getManager(project).getCachedValue(cacheHolder) {
        JSSymbolResolver.resolveSymbol(location, project, context)
      }
    }
  }

  private fun createSourceSymbolLocationResolver(
    webTypes: WebTypes,
    context: List<VirtualFile>,
  ): (SourceBase) -> Location? {
    return { source ->
      PackageJsonSourceLocationResolver
        .getSymbolLocation(source, webTypes.name ?: "unknown", context)
    }
  }

  internal data class PackagesInfo(val directDependencies: Set<String>, val jsonData: List<PackageJsonData>)

  /**
   * Holds either the web-types files listed by one package.json or, when it lists none,
   * definitions provided by the npm or embedded loaders.
   */
  internal inner class PackageJsonContributions {
    fun refresh(data: PackageJsonData, updatesList: UpdatesList) {
      val allWebTypesJsons = loadWebTypesList(data)
      if (allWebTypesJsons.isEmpty()) {
        // The npm loader is tried for the package's name and version except for "vue"; its result
        // is paired with a null plugin descriptor so both branches yield (descriptor, webTypes).
        val loadedWebTypes = data.name
          ?.takeIf { it != "vue" }
          ?.let { WebTypesNpmLoader.forPackage(it, data.version) }?.let { null to it }
                             ?: data.name
                               ?.let { WebTypesEmbeddedDefinitionsLoader.forPackage(project, it, data.version) }
        // On change, the old provided definitions are removed in the removal phase and the new
        // ones added afterwards; a null lookup makes the addition a no-op, leaving nothing
        // provided.
        if (loadedWebTypes?.second != providedWebTypes) {
          updatesList.scheduleRemoval {
            providedWebTypes?.let { removeWebTypes(it) }
            providedWebTypes = null
          }
          updatesList.scheduleAddition {
            if (loadedWebTypes != null) {
              providedWebTypes = loadedWebTypes.second
              addWebTypes(loadedWebTypes.first, loadedWebTypes.second, null, data.packageJsonFile)
            }
          }
        }
        // Without listed files, any file-based contributions from an earlier refresh are dropped.
        if (packageWebTypes.isNotEmpty()) {
          updatesList.scheduleRemoval {
            clear()
            packageWebTypes.clear()
          }
        }
      }
      else {
        // Listed files take precedence, so provided definitions are dropped.
        if (providedWebTypes != null) {
          updatesList.scheduleRemoval {
            providedWebTypes?.let { removeWebTypes(it) }
            providedWebTypes = null
          }
        }
        // Same leftover pattern as in reconcile, applied to this package's web-types files.
        val toRemove = packageWebTypes.keys.toMutableSet()
        for (json in allWebTypesJsons) {
          packageWebTypes
            .computeIfAbsent(json) { WebTypesJsonContribution(json, data.packageJsonFile) }
            .refresh(updatesList)
          toRemove.remove(json)
        }
        if (toRemove.isNotEmpty()) {
          updatesList.scheduleRemoval {
            toRemove.forEach { packageWebTypes.remove(it)?.clear() }
          }
        }
      }
    }

    fun hasWebTypes(): Boolean {
      return packageWebTypes.isNotEmpty() || providedWebTypes != null
    }

    val packageWebTypes = mutableMapOf<VirtualFile, WebTypesJsonContribution>()

    var providedWebTypes: WebTypes? = null

    /**
     * Removes everything immediately rather than scheduling it; callers invoke it from within
     * scheduled actions.
     */
    fun clear() {
      for (contribution in packageWebTypes.values) {
        contribution.clear()
      }
      providedWebTypes?.let { removeWebTypes(it) }
      providedWebTypes = null
    }

    /**
     * Paths are resolved against the package.json's directory; missing files are skipped and
     * duplicates collapse in the set.
     */
    private fun loadWebTypesList(data: PackageJsonData): Set<VirtualFile> {
      return data.webTypes.mapNotNull {
        data.packageJsonFile.parent?.findFileByRelativePath(it)
      }.toSet()
    }
  }

  /**
   * One web-types file of a package; modificationStamp records the file version last applied, and
   * -1 forces the first refresh to read it.
   */
  internal inner class WebTypesJsonContribution(val file: VirtualFile, val packageJson: VirtualFile) {

    var modificationStamp: Long = -1

    private var webTypes: WebTypes? = null

    fun clear() {
      webTypes?.let {
        removeWebTypes(it)
        webTypes = null
      }
    }

    fun add(newWebTypes: WebTypes) {
      // The webTypes property is used for scheduling modifications
      webTypes = newWebTypes
      // Both the web-types file and its package.json become context files for icons and source
      // resolution.
      addWebTypes(null, newWebTypes, null, file, packageJson)
    }

    /**
     * Rereads the file only when its stamp differs from the applied one; a parse failure is logged
     * and treated as no web-types.
     */
    fun refresh(updatesList: UpdatesList) {
      if (file.modificationStamp != modificationStamp) {
        ProgressManager.checkCanceled()
        // Captured before reading so the recorded stamp matches the content that was read.
        val modificationStampToApply = file.modificationStamp
        val webTypesToAdd = try {
          readWebTypes(file.inputStream)
        }
        catch (e: Exception) {
          LOG.warn(e)
          null
        }
        // Nothing loaded before or now, so the stamp is recorded at once with no update; otherwise
        // it is recorded together with clearing the old definitions.
        if (webTypes == null && webTypesToAdd == null) {
          modificationStamp = modificationStampToApply
        }
        else {
          updatesList.scheduleRemoval {
            clear()
            modificationStamp = modificationStampToApply
          }
        }
        if (webTypesToAdd != null) {
          updatesList.scheduleAddition {
            add(webTypesToAdd)
          }
        }
      }
    }

  }

  /**
   * Collects deferred actions in two phases so that replacing a contribution always removes the
   * old definitions before adding new ones.
   */
  inner class UpdatesList {
    private val removals = SmartList<() -> Unit>()
    private val additions = SmartList<() -> Unit>()

    fun scheduleRemoval(action: () -> Unit) {
      removals.add(action)
    }

    fun scheduleAddition(action: () -> Unit) {
      additions.add(action)
    }

    fun isNotEmpty(): Boolean {
      return removals.isNotEmpty() || additions.isNotEmpty()
    }

    fun runUpdates() {
      if (isNotEmpty()) {
        // Incremented once per non-empty run, before any action executes.
        modCount++
        removals.forEach { it() }
        additions.forEach { it() }
      }
    }
  }

  companion object {
    private val LOG = Logger.getInstance(PackageJsonWebSymbolsScopeImpl::class.java)
  }

  /**
   * Combines unselected package.json files with registered ones that ended up with no web-types,
   * excluding the root file.
   */
  val nodeModulesWithoutWebTypes: List<PackageJsonData> get() {
    return (modulesWithoutWebTypes.asSequence() +
            registeredWebTypes.asSequence()
              .filter { !it.value.hasWebTypes() }
              .map { it.key }
            )
      .filter { it != packageJson }
      .map { PackageJsonData.getOrCreate(it) }
      .toList()
  }
}

/*
 * Keeps a per-project map from typings package name to installed version and keeps the project
 * roots in step with it. Changes to package.json files and to JS libraries both call
 * scheduleUpdate, which debounces on a pooled-thread alarm (or runs at once in unit tests) and
 * then calls installForProject. That method asks every contributor for packages, installs those
 * the registry does not report as installed, then reconciles the map with the names seen and fires
 * a roots change if anything was added, updated or dropped. The map is saved and restored as
 * name-to-version strings through getState and loadState. One disposable owns both bus
 * connections, the registry listener and the alarm, so dispose stops all of them.
 */
package com.intellij.lang.javascript.library.typings

import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager.PackageJsonChangeEvent
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager.PackageJsonChangeListener
import com.intellij.lang.javascript.library.JSLibraryManager
import com.intellij.lang.javascript.library.JSLibraryManager.JSLibraryManagerChangeListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.StoragePathMacros
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ex.ProjectRootManagerEx
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.EmptyRunnable
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueListener
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.AppUIUtil
import com.intellij.util.Alarm
import com.intellij.util.ThrowableRunnable
import com.intellij.util.text.SemVer
import com.intellij.util.xmlb.annotations.XMap
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.jetbrains.annotations.ApiStatus

/**
 * Collects the @types definition packages provided by [TypeScriptExternalDefinitionsContributor]s,
 * installs the missing ones and caches the installed versions,
 * refreshing the project roots whenever that set changes.
 */
@State(
  name = "TypeScriptExternalDefinitions",
  storages = [Storage(value = StoragePathMacros.CACHE_FILE, roamingType = RoamingType.DISABLED)]
)
@ApiStatus.Experimental
class TypeScriptExternalDefinitionsService(
  val project: Project
) : PersistentStateComponent<TypeScriptExternalDefinitionsService.State>, Disposable {

  /**
   * Parent of both bus connections, the registry-value listener and the alarm; disposing it in
   * dispose detaches all of them together.
   */
  private val disposable: Disposable = Disposer.newDisposable()
  /**
   * Looked up on first use rather than when the service is constructed.
   */
  private val registry: TypeScriptExternalDefinitionsRegistry by lazy {
    TypeScriptExternalDefinitionsRegistry.getInstance()
  }
  private val alarm = Alarm(Alarm.ThreadToUse.POOLED_THREAD, disposable)
  /**
   * Keys pass isTypingsPackage before insertion and values are non-null, because
   * cacheInstalledDefinition is the only writer.
   */
  private val usedExternalDefinitions = ConcurrentHashMap<String, SemVer>()

  init {
    project.messageBus.connect(disposable).subscribe(PackageJsonFileManager.TOPIC, object : PackageJsonChangeListener {
      override fun onChange(event: PackageJsonChangeEvent) {
        scheduleUpdate()
      }
    })
    project.messageBus.connect(disposable).subscribe(JSLibraryManager.TOPIC, object : JSLibraryManagerChangeListener {
      override fun onChange() {
        scheduleUpdate()
      }
    })
    // Toggling this registry value only refreshes roots; it does not reinstall anything, because
    // the cached map is already filtered through isEnabled on read.
    Registry.get("typescript.external.type.definitions").addListener(object : RegistryValueListener {
      override fun afterValueChanged(value: RegistryValue) {
        fireRootsChanged()
      }
    }, disposable)
  }

  /**
   * Each call cancels the pending request, so a burst of events collapses into one run: calls at 0
   * s and 2 s give a single install at about 5 s.
   */
  fun scheduleUpdate() {
    if (!TypeScriptExternalDefinitionsRegistry.isEnabled()) return
    if (LOG.isDebugEnabled) {
      LOG.debug("Scheduling update. Used definitions: $cachedExternalDefinitions", Throwable())
    }
    val application = ApplicationManager.getApplication()
    // Runs on the caller's thread so tests see the installed state as soon as this returns.
    if (application.isUnitTestMode) {
      installForProject()
    }
    else {
      alarm.cancelAllRequests()
      alarm.addRequest(this::installForProject, DELAY_MS)
    }
  }

  /**
   * Builds a fresh snapshot set on every read; it is empty while the feature is disabled, even if
   * the map still holds entries.
   */
  val cachedExternalDefinitions: Set<TypeScriptPackageName>
    get() = if (TypeScriptExternalDefinitionsRegistry.isEnabled()) {
      usedExternalDefinitions.entries.mapTo(HashSet()) { TypeScriptPackageName(it.key, it.value) }
    }
    else emptySet()

  /**
   * The source package name is turned into its typings name, which is the map key; null if
   * disabled or nothing is cached under that key.
   */
  fun resolveCachedExternalDefinitionForPackage(sourcePackage: String): TypeScriptPackageName? {
    if (!TypeScriptExternalDefinitionsRegistry.isEnabled()) return null
    val packageName: String = getTypingsPackageName(sourcePackage)
    val ver: SemVer = usedExternalDefinitions[packageName] ?: return null
    return TypeScriptPackageName(packageName, ver)
  }

  private fun evictInstalledDefinitionFromCache(packageName: String) {
    usedExternalDefinitions.remove(packageName)
  }

  private fun cacheInstalledDefinition(typingsPackage: TypeScriptPackageName) {
    // Throws IllegalStateException for a non-typings name, and the !! throws if the version is
    // null; loadState reaches both checks too.
    check(isTypingsPackage(typingsPackage.name))
    usedExternalDefinitions[typingsPackage.name] = typingsPackage.version!!
  }

  private fun installForProject() {
    if (project.isDisposed || !TypeScriptExternalDefinitionsRegistry.isEnabled()) return
    if (LOG.isDebugEnabled) LOG.debug("Install type definitions for project [${project.name}] started")
    // Every valid name seen in this run, whether already installed or not; used below to find
    // cached names that no contributor still supplies.
    val definitions = mutableSetOf<String>()
    val changedDefinitions = mutableSetOf<String>()
    for (contributor: TypeScriptExternalDefinitionsContributor in TypeScriptExternalDefinitionsContributor.EP_NAME.extensionList) {
      for (typeDefinition: TypeScriptPackageName in contributor.getTypeDefinitions(project)) {
        if (!isTypingsPackage(typeDefinition.name) || typeDefinition.version == null) {
          LOG.warn("Invalid type definition package contributed: $typeDefinition")
          continue
        }
        // If two contributors supply the same name, only the first one's version is used; later
        // duplicates are skipped.
        if (!definitions.add(typeDefinition.name)) continue
        if (registry.ensureExternalDefinitionsInstalled(typeDefinition)) {
          // A name already cached with the same version causes no roots change; a new or different
          // version is stored and changes roots.
          if (usedExternalDefinitions[typeDefinition.name] != typeDefinition.version) {
            changedDefinitions.add(typeDefinition.name)
            cacheInstalledDefinition(typeDefinition)
          }
          continue
        }
        // A package counts as installed only after the registry confirms it again, so a reported
        // success that did not take effect is not cached.
        if (installTypeDefinitionsPackage(typeDefinition)) {
          if (registry.ensureExternalDefinitionsInstalled(typeDefinition)) {
            changedDefinitions.add(typeDefinition.name)
            cacheInstalledDefinition(typeDefinition)
          }
          else {
            LOG.warn("Installation completed but not succeeded: $typeDefinition")
          }
        }
      }
    }
    // Example: cache {a, b}, contributors yield {b, c}, so a is evicted. A name still supplied but
    // whose install failed keeps its older cached version.
    val removedDefinitions = usedExternalDefinitions.keys - definitions
    removedDefinitions.forEach { evicted ->
      evictInstalledDefinitionFromCache(evicted)
    }
    if (changedDefinitions.isNotEmpty() || removedDefinitions.isNotEmpty()) {
      LOG.info("Type definition roots changed: project [${project.name}], added/updated $changedDefinitions, removed: $removedDefinitions")
      fireRootsChanged()
    }
    if (LOG.isDebugEnabled) LOG.debug("Install type definitions for project [${project.name}] completed")
  }

  private fun fireRootsChanged() {
    // Runs later only if the project is still open, and inside a write action as the roots change
    // requires.
    AppUIUtil.invokeLaterIfProjectAlive(project) {
      WriteAction.run(ThrowableRunnable<RuntimeException> {
        ProjectRootManagerEx.getInstanceEx(project).makeRootsChange(EmptyRunnable.getInstance(), false, true)
      })
    }
  }


  /**
   * Installs the given typings package, waiting up to two minutes for the result.
   */
  private fun installTypeDefinitionsPackage(typingsPackage: TypeScriptPackageName): Boolean {
    try {
      if (LOG.isDebugEnabled) LOG.debug("Begin typings package installation: $typingsPackage")
      // Blocks the alarm thread for up to two minutes; a null result counts as a failure, and a
      // timeout throws into the catch below.
      val installed = registry.installPackage(typingsPackage, project, null).get(2L, TimeUnit.MINUTES) != null
      if (!installed) LOG.warn("Package $typingsPackage is not installed")
      return installed
    }
    catch (e: Exception) {
      // Any failure, including a timeout, yields false, so the loop moves on to the next
      // definition.
      LOG.warn("Unable to install package $typingsPackage", e)
    }
    return false
  }


  override fun getState(): State? {
    // Versions are stored as their parsed strings, which loadState reads back through
    // TypeScriptPackageName.from.
    return State(usedExternalDefinitions.mapValues { it.value.parsedVersion })
  }

  override fun loadState(state: State) {
    for (entry: Map.Entry<String, String> in state.packages.entries) {
      // Entries with an empty version are skipped; any other entry whose name fails the typings
      // check makes loadState throw.
      if (entry.value.isEmpty()) continue
      cacheInstalledDefinition(TypeScriptPackageName.from(entry))
    }
  }

  /**
   * Serialized as a packages element holding one package entry per name, with name and version
   * attributes.
   */
  data class State(@XMap(propertyElementName = "packages", entryTagName = "package", keyAttributeName = "name", valueAttributeName = "version")
                   var packages: Map<String, String> = mapOf())

  override fun dispose() {
    Disposer.dispose(disposable)
  }

  companion object {

    private val LOG = Logger.getInstance(TypeScriptExternalDefinitionsService::class.java)

    private const val DELAY_MS = 3000L

    @JvmStatic
    fun getInstance(project: Project): TypeScriptExternalDefinitionsService = project.getService(TypeScriptExternalDefinitionsService::class.java)

    /**
     * False only if no global library with the typings name is tied to the project and no given
     * package.json declares typings for the source package; with no package.json files, the
     * library check alone decides.
     */
    @JvmStatic
    fun areExplicitDefinitionsForPackageProvided(
      project: Project,
      sourcePackage: TypeScriptPackageName,
      typingsPackage: TypeScriptPackageName,
      packageJsonFiles: Collection<VirtualFile>,
    ): Boolean {
      if (!isAnyGlobalLibAssociatedWithProject(project, typingsPackage.name)
          && packageJsonFiles.none { hasTypingsSpecified(sourcePackage.name, it) }) {
        return false
      }
      return true
    }

  }

}

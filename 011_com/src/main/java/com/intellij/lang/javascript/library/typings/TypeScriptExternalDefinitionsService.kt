/*
 * Keeps a per-project cache of installed typings packages, mapping name to version, and persists
 * it in the IDE cache file. Changes to package.json or to the JS library manager call
 * scheduleUpdate. It debounces the work onto a pooled thread and then runs installForProject,
 * which asks every contributor, installs what is missing, updates the cache and evicts names no
 * longer contributed. Any change leads to fireRootsChanged, which coalesces requests and rescans
 * roots in a write action once indexing is done. While the registry flag is off, every query
 * returns empty and no update runs.
 */
package com.intellij.lang.javascript.library.typings

import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager.PackageJsonChangesListener
import com.intellij.lang.javascript.library.JSLibraryManager
import com.intellij.lang.javascript.library.JSLibraryManager.JSLibraryManagerChangeListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.StoragePathMacros
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.progress.util.BackgroundTaskUtil
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueListener
import com.intellij.util.Alarm
import com.intellij.util.text.SemVer

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.JvmStatic

import org.jetbrains.annotations.ApiStatus

@State(name = "TypeScriptExternalDefinitions", storages = [(Storage(value = StoragePathMacros.CACHE_FILE, roamingType = RoamingType.DISABLED))])
@ApiStatus.Experimental
class TypeScriptExternalDefinitionsService(val project: Project) : PersistentStateComponent<TypeScriptExternalDefinitionsServiceState>, Disposable {

  // Has this service as parent, so it is disposed with the service; it runs scheduled updates off
  // the UI thread.
  private val alarm = Alarm(Alarm.ThreadToUse.POOLED_THREAD, this)
  // Keys pass the typings-name check in cacheInstalledDefinition. The map is written from the
  // alarm thread and read by queries and getState.
  private val usedExternalDefinitions = ConcurrentHashMap<String, SemVer>()
  // True from the moment a rescan is queued until it finishes, so overlapping requests collapse
  // into one.
  private val pendingRootsChanged = AtomicBoolean()

  init {
    val connection = project.messageBus.connect(this)
    connection.subscribe(PackageJsonFileManager.CHANGES_TOPIC, PackageJsonChangesListener { scheduleUpdate() })
    connection.subscribe(JSLibraryManager.TOPIC, JSLibraryManagerChangeListener { scheduleUpdate() })
    // Toggling the flag rescans roots with the current cache directly, because scheduleUpdate
    // would do nothing while the flag is off.
    Registry.get("typescript.external.type.definitions").addListener(object : RegistryValueListener {
      override fun afterValueChanged(value: RegistryValue) {
        fireRootsChanged()
      }
    }, this)
  }

  fun scheduleUpdate() {
    if (!TypeScriptExternalDefinitionsRegistry.isEnabled()) return
    if (LOG.isDebugEnabled) {
      LOG.debug("Scheduling update. Used definitions: ${cachedExternalDefinitions}", Throwable())
    }
    if (ApplicationManager.getApplication().isUnitTestMode) {
      installForProject()
    }
    else {
      // Dropping the queued request restarts the 3000 ms wait, so a burst of events yields one
      // run: events at 0 and 1000 ms give a single run near 4000 ms.
      alarm.cancelAllRequests()
      // The indicator is tied to this service, so disposing the service cancels an install in
      // progress.
      alarm.addRequest({ BackgroundTaskUtil.runUnderDisposeAwareIndicator(this, ::installForProject) }, 3000)
    }
  }

  // Returns a fresh snapshot set; later changes to the cache do not show up in it.
  val cachedExternalDefinitions: Set<TypeScriptPackageName>
    get() {
      if (!TypeScriptExternalDefinitionsRegistry.isEnabled()) return emptySet()
      return usedExternalDefinitions.mapTo(HashSet()) { TypeScriptPackageName(it.key, it.value) }
    }

  // Converts the source package to its typings name and answers only from the cache, with no
  // install. It returns null if the flag is off or the name is not cached.
  fun resolveCachedExternalDefinitionForPackage(sourcePackage: String): TypeScriptPackageName? {
    if (!TypeScriptExternalDefinitionsRegistry.isEnabled()) return null
    val definitionPackage = getTypingsPackageName(sourcePackage)
    return usedExternalDefinitions[definitionPackage]?.let { TypeScriptPackageName(definitionPackage, it) }
  }

  private fun evictInstalledDefinitionFromCache(packageName: String) {
    usedExternalDefinitions.remove(packageName)
  }

  private fun cacheInstalledDefinition(typingsPackage: TypeScriptPackageName) {
    // Throws IllegalStateException for a name that is not a typings package, and a null version
    // throws on the non-null assertion.
    check(isTypingsPackage(typingsPackage.name))
    usedExternalDefinitions[typingsPackage.name] = typingsPackage.version!!
  }

  // Runs synchronously, and may block up to two minutes per package while installing.
  private fun installForProject() {
    if (project.isDisposed || !TypeScriptExternalDefinitionsRegistry.isEnabled()) return
    LOG.debug { "Install type definitions for project [${project.name}] started" }
    // Every valid contributed name lands here before the install attempt, so a name whose install
    // fails keeps its old cache entry and is not evicted.
    val scannedDefinitions = HashSet<String>()
    val changedDefinitions = HashSet<String>()
    val registry = TypeScriptExternalDefinitionsRegistry.getInstance()
    for (contributor in TypeScriptExternalDefinitionsContributor.EP_NAME.extensionList) {
      for (typeDefinition in contributor.getTypeDefinitions(project)) {
        if (!(isTypingsPackage(typeDefinition.name) && typeDefinition.version != null)) {
          LOG.warn("Invalid type definition package contributed: $typeDefinition")
          continue
        }
        // When several contributors give the same name, the first entry wins and later versions
        // are ignored.
        if (!scannedDefinitions.add(typeDefinition.name)) continue

        if (registry.ensureExternalDefinitionsInstalled(typeDefinition)) {
          // An installed definition counts as changed only when its name is not cached yet or its cached version differs.
          if (usedExternalDefinitions[typeDefinition.name] != typeDefinition.version) {
            changedDefinitions.add(typeDefinition.name)
            cacheInstalledDefinition(typeDefinition)
          }
        }
        else {
          // Not present yet, so it installs the package and then checks again that the install
          // really took effect.
          if (installTypeDefinitionsPackage(typeDefinition, registry)) {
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
    }
    // Example: cache {a, b} and scanned {b, c} gives removed {a}.
    val removedDefinitions = usedExternalDefinitions.keys - scannedDefinitions
    removedDefinitions.forEach {
      evictInstalledDefinitionFromCache(it)
    }
    // Roots are rescanned only when some entry was added, updated or removed.
    if (changedDefinitions.isNotEmpty() || removedDefinitions.isNotEmpty()) {
      LOG.info("Type definition roots changed: project [${project.name}], added/updated ${changedDefinitions}, removed: $removedDefinitions")
      fireRootsChanged()
    }
    LOG.debug { "Install type definitions for project [${project.name}] completed" }
  }

  private fun fireRootsChanged() {
    if (pendingRootsChanged.compareAndSet(false, true)) {
      ReadAction.run<RuntimeException> {
        if (project.isDisposed) return@run
        // Delays the write action until indexing has finished.
        DumbService.getInstance(project).runWhenSmart {
          try {
            ApplicationManager.getApplication().runWriteAction(RescanRootsComputable(this))
          }
          finally {
            // Runs in finally, so a failing rescan still clears the flag and later rescans can be
            // queued.
            pendingRootsChanged.set(false)
          }
        }
      }
    }
  }

  private fun installTypeDefinitionsPackage(typingsPackage: TypeScriptPackageName,
                                            registry: TypeScriptExternalDefinitionsRegistry): Boolean {
    return try {
      LOG.debug { "Begin typings package installation: $typingsPackage" }
      // Waits at most two minutes; a null result means not installed, and a timeout falls into the
      // catch below.
      val installed = registry.installPackage(typingsPackage, project, null)
        .get(2, TimeUnit.MINUTES) != null
      if (!installed) {
        LOG.warn("Package $typingsPackage is not installed")
      }
      installed
    }
    catch (e: Exception) {
      // Control-flow exceptions such as cancellation are rethrown, so a cancelled indicator is not
      // logged as a failure.
      if (e is ControlFlowException) throw e
      LOG.warn("Unable to install package $typingsPackage", e)
      false
    }
  }

  override fun getState(): TypeScriptExternalDefinitionsServiceState {
    // Stores each version as its string form, so loadState can rebuild it.
    val packages = HashMap(usedExternalDefinitions.mapValues { it.value.parsedVersion })
    return if (packages.isEmpty()) EMPTY_STATE else TypeScriptExternalDefinitionsServiceState(packages)
  }

  override fun loadState(state: TypeScriptExternalDefinitionsServiceState) {
    for (entry in state.packages.entries) {
      // Entries with an empty version are skipped; any other entry whose name is not a typings
      // package makes cacheInstalledDefinition throw.
      if (entry.value.isNotEmpty()) {
        cacheInstalledDefinition(TypeScriptPackageName.from(entry.key, entry.value))
      }
    }
  }

  override fun dispose() {}

  companion object {
    private val LOG = Logger.getInstance(TypeScriptExternalDefinitionsService::class.java)

    @JvmStatic
    fun getInstance(project: Project): TypeScriptExternalDefinitionsService {
      val service: Class<TypeScriptExternalDefinitionsService> = TypeScriptExternalDefinitionsService::class.java
      return project.getService(service)
             ?: throw IllegalStateException("Cannot find service ${service.name} in $project (classloader=${service.classLoader})")
    }
  }
}

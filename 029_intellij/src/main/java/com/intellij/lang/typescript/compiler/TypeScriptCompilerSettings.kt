/*
 * Keeps per-project TypeScript language service and compiler options in compiler.xml, and most
 * properties read or write one field of the persisted state, sometimes normalizing blanks to null
 * or expanding path macros. The legacy flags isCompilerEnabled, useConfig and
 * trackFileSystemChanges are handled in two ways: several getters read through them while
 * isCompilerEnabled is still set, and several setters copy them into newer fields and then clear
 * them with resetDeprecatedSettingsToDefault. The modification count comes from the state, so
 * consumers caching on this tracker see persisted changes. Project trust is cached in project user
 * data for a registry-defined interval, and the service-powered type option is resolved from a
 * test override, a manual choice, then a registry default.
 */
package com.intellij.lang.typescript.compiler

import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.javascript.util.JSLogOnceService
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.components.PathMacroManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.search.ProjectScope
import org.jetbrains.annotations.TestOnly

@Service(Service.Level.PROJECT)
@State(
  name = "TypeScriptCompiler",
  storages = [Storage("compiler.xml")]
)
class TypeScriptCompilerSettings(private val myProject: Project) : SimplePersistentStateComponent<TypeScriptCompilerSettingsState>(
  TypeScriptCompilerSettingsState()), ModificationTracker {

  val useServiceParameterInfo: Boolean
    get() = state.useServiceParameterInfo

  enum class TypeScriptCompilerVersionType {
    EMBEDDED_OR_DETECTED,
    EMBEDDED,

    @Deprecated(message = "JetBrains TSGo-fork is not supported anymore, the option is kept for settings migration")
    EMBEDDED_TS_GO,
    TS_GO_PROXY_RECOMMENDED_VERSION,
    SERVICE_DIRECTORY,
  }

  /**
   * Delegates to the base component's state modification counter rather than keeping a separate
   * counter.
   */
  override fun getModificationCount(): Long = stateModificationCount

  override fun loadState(state: TypeScriptCompilerSettingsState) {
    // The deprecated EMBEDDED_TS_GO value is rewritten before the base class takes the state, so
    // after loading no reader of versionType sees it.
    if (state.versionType == TypeScriptCompilerVersionType.EMBEDDED_TS_GO) {
      state.versionType = TypeScriptCompilerVersionType.TS_GO_PROXY_RECOMMENDED_VERSION
    }
    super.loadState(state)
  }

  val useServiceCompletion: Boolean
    get() = state.useServiceCompletion

  val useServiceQuickNavigate: Boolean
    get() = state.useServiceQuickNavigate

  val useSingleInferredProject: Boolean
    get() = state.useSingleInferredProject

  var defaultServiceOptions: String
    get() = state.typeScriptCompilerParams ?: ""
    set(typeScriptCompilerParams) {
      // Passing true makes whitespace-only input count as empty, so blank text is stored as null
      // and read back as "" by the getter.
      state.typeScriptCompilerParams = StringUtil.nullize(typeScriptCompilerParams, true)
    }

  var showAllProjectErrors: Boolean
    get() = state.showAllErrors
    set(value) {
      state.showAllErrors = value
    }

  var showSuggestions: Boolean
    get() = state.showSuggestions
    set(value) {
      state.showSuggestions = value
    }

  var typeScriptServiceDirectory: String?
    get() {
      // Expands path macros on every read; the setter also expands before storing, after turning
      // blank input into null.
      return PathMacroManager.getInstance(myProject).expandPath(state.typeScriptServiceDirectory)
    }
    set(path) {
      state.typeScriptServiceDirectory = PathMacroManager.getInstance(myProject).expandPath(StringUtil.nullize(path, true))
    }

  var versionType: TypeScriptCompilerVersionType
    get() = state.versionType
    set(type) {
      state.versionType = type
    }

  var nodeInterpreterRefName: String?
    get() = state.nodeInterpreterTextField
    set(nodeInterpreterRefName) {
      state.nodeInterpreterTextField = StringUtil.nullize(nodeInterpreterRefName, true)
    }

  var scopeName: String
    get() = state.scopeName ?: ProjectScope.getProjectFilesScopeName()
    set(scopeName) {
      state.scopeName = scopeName
    }
  val defaultTypeScriptServiceDirectory: String
    get() {
      // Always the "external" folder under the bundled compiler folder, returned as an absolute
      // path string.
      val path = TypeScriptUtil.getTypeScriptCompilerFolderFile().resolve("external")
      return path.toAbsolutePath().toString()
    }
  var useService: Boolean
    get() {
      // Untrusted projects report false even when the stored flag is true; the trust check is
      // cached by isTrustedProjectForTypeScriptService.
      if (!isTrustedProjectForTypeScriptService(myProject)) {
        return false
      }
      if (state.isCompilerEnabled) {
        return true
      }
      return state.useService
    }
    set(value) {
      state.useService = value
      // While the legacy flag is set, the old values are copied into the newer fields before being
      // reset, and this order matters: e.g. useConfig=true, trackFileSystemChanges=false gives
      // recompileOnChanges=false and useDeprecatedSettings=false, then reset makes
      // isCompilerEnabled=false, useConfig=false, trackFileSystemChanges=true.
      if (state.isCompilerEnabled) {
        state.enableServiceForProjectsWithoutConfig = true
        state.recompileOnChanges = state.trackFileSystemChanges
        state.useDeprecatedSettings = !state.useConfig
        resetDeprecatedSettingsToDefault()
      }
    }

  @Deprecated("")
  var generateSourceMap: Boolean
    get() = state.generateSourceMap
    set(generateSourceMap) {
      state.generateSourceMap = generateSourceMap
    }

  @Deprecated("")
  var hasOutDirectory: Boolean
    get() = state.hasOutDirectory
    set(pHasOutPath) {
      state.hasOutDirectory = pHasOutPath
    }

  @Deprecated("")
  var outDirectory: String?
    get() = state.outDirectory
    set(outDirectory) {
      state.outDirectory = StringUtil.nullize(outDirectory, true)
    }

  @Deprecated("")
  var mainFilePath: String?
    get() = state.mainFilePath
    set(mainFilePath) {
      state.mainFilePath = StringUtil.nullize(mainFilePath, true)
    }

  @Deprecated("")
  var useMainFile: Boolean
    get() = state.useMainFile
    set(useMainFile) {
      state.useMainFile = useMainFile
    }

  fun shouldUseMainFile(): Boolean {
    // Uses the useDeprecatedSettings getter, so while the legacy compiler flag is set the answer
    // follows !useConfig.
    return useDeprecatedSettings && useMainFile
  }

  @Deprecated("")
  var useServiceForProjectsWithoutConfig: Boolean
    get() {
      if (state.isCompilerEnabled) {
        return true
      }
      return state.enableServiceForProjectsWithoutConfig
    }
    set(result) {
      state.enableServiceForProjectsWithoutConfig = result
      if (state.isCompilerEnabled) {
        state.recompileOnChanges = state.trackFileSystemChanges
        state.useDeprecatedSettings = !state.useConfig
        // Keeps useService true if it already was, and otherwise takes the value just written.
        state.useService = state.useService || state.enableServiceForProjectsWithoutConfig
        resetDeprecatedSettingsToDefault()
      }
    }

  var recompileOnChanges: Boolean
    get() {
      // Only the combination of the legacy compiler flag and file-system tracking forces true;
      // otherwise the newer stored field decides.
      if (state.isCompilerEnabled && state.trackFileSystemChanges) {
        return true
      }
      return state.recompileOnChanges
    }
    set(result) {
      state.recompileOnChanges = result
      if (state.isCompilerEnabled) {
        state.enableServiceForProjectsWithoutConfig = true
        state.useDeprecatedSettings = !state.useConfig
        resetDeprecatedSettingsToDefault()
      }
    }

  // for tests only
  @TestOnly
  fun setUseConfig(value: Boolean) {
    state.useConfig = value
  }

  var useDeprecatedSettings: Boolean
    get() {
      // While the legacy flag is set, deprecated settings are in use exactly when no config was
      // used.
      if (state.isCompilerEnabled) {
        return !state.useConfig
      }
      return state.useDeprecatedSettings
    }
    set(result) {
      state.useDeprecatedSettings = result
      if (state.isCompilerEnabled) {
        state.enableServiceForProjectsWithoutConfig = true
        state.recompileOnChanges = state.trackFileSystemChanges
        resetDeprecatedSettingsToDefault()
      }
    }

  var memoryAutoIncrease: Boolean
    get() = state.memoryAutoIncrease
    set(value) {
      state.memoryAutoIncrease = value
    }

  var memoryLimit: Int
    get() = state.memoryLimit
    set(value) {
      state.memoryLimit = value
    }

  /**
   * Once isCompilerEnabled is false, the getters above stop reading the legacy flags and fall back
   * to the newer fields.
   */
  fun resetDeprecatedSettingsToDefault() {
    state.isCompilerEnabled = false
    state.useConfig = false
    state.trackFileSystemChanges = true
  }

  @TestOnly
  object TypeScriptCompilerUseTypesFromServerUnitTestState {
    /**
     * Mutable switch returned by useTypesFromServerInTests whenever the application runs in
     * unit-test mode.
     */
    var ourUseTypesFromServer: Boolean = false
  }

  val useTypesFromServer: Boolean get() {
    // test override first, then the user's manual choice, then the registry default combined with the stored option
    val result = useTypesFromServerInTests ?:
                 (useServicePoweredTypesManualOverride)
                 ?: (Registry.`is`("typescript.service.powered.type.engine.enabled.by.default") && state.useTypesFromServer)

    // The value is recomputed on every call and reported through infoOnce of the project's
    // JSLogOnceService.
    myProject.service<JSLogOnceService>().infoOnce(LOG) {
      "'Service-powered type engine' option of TypeScriptCompilerSettings: $result"
    }

    return result
  }

  var useServicePoweredTypesManualOverride: Boolean?
    get() {
      // Migrate old state to a new one once it's accessed.
      val oldState = state.useServicePoweredTypesChangedManually
      // Writing through the setter copies the old value into the two booleans and clears the old
      // field, so this branch runs at most once per stored value.
      if (oldState != null) {
        useServicePoweredTypesManualOverride = oldState.value
      }

      // Enabled is checked first; the setter never sets both flags, and null leaves both false.
      return if (state.useServicePoweredTypesEnabledManually) true
      else if (state.useServicePoweredTypesDisabledManually) false
      else null
    }
    set(value) {
      // For null both comparisons are false, which clears the manual choice.
      state.useServicePoweredTypesEnabledManually = value == true
      state.useServicePoweredTypesDisabledManually = value == false
      state.useServicePoweredTypesChangedManually = null
    }

  companion object {
    private val LOG = Logger.getInstance(TypeScriptCompilerSettings::class.java)

    val defaultMemoryLimit: Int
      get() = Registry.intValue("typescript.service.node.defaultMemoryLimit")

    @JvmStatic
    fun getSettings(project: Project): TypeScriptCompilerSettings {
      return project.getService(TypeScriptCompilerSettings::class.java)
    }

    private val TRUSTED_PROJECT_CACHE = Key.create<TrustedProjectCachedData>("TS_TRUSTED_PROJECT_CACHE")
    fun isTrustedProjectForTypeScriptService(project: Project): Boolean {
      val usedData = project.getUserData(TRUSTED_PROJECT_CACHE)
      // The cached answer is reused while now <= lastUpdatedMs + interval; e.g. with an interval
      // of 1000 and a cache time of 5000, calls up to 6000 reuse it and a call at 6001 asks
      // TrustedProjects again.
      if (usedData != null && System.currentTimeMillis() <= usedData.lastUpdatedMs + Registry.intValue("typescript.trustedProject.cachingIntervalMs")) {
        return usedData.isTrusted
      }
      val isTrusted = TrustedProjects.isProjectTrusted(project)
      // Stores the fresh answer with the current time, which restarts the caching interval.
      project.putUserData(TRUSTED_PROJECT_CACHE, TrustedProjectCachedData(isTrusted, System.currentTimeMillis()))
      return isTrusted
    }

    @JvmStatic
    fun getOSDependTypeScriptServicesPathByDirectory(path: String): String {
      // Normalizes the path, removes at most one trailing "/", then converts separators for the
      // current OS; e.g. "/a/b/" becomes "/a/b" on Unix.
      return FileUtil.toSystemDependentName(FileUtil.normalize(path).removeSuffix("/"))
    }

    class TrustedProjectCachedData(val isTrusted: Boolean, val lastUpdatedMs: Long)

    val useTypesFromServerInTests: Boolean?
      get() {
        /**
         * In unit-test mode the answer is never null, so the test flag always overrides the manual
         * choice and registry default.
         */
        if (ApplicationManager.getApplication().isUnitTestMode()) {
          return TypeScriptCompilerUseTypesFromServerUnitTestState.ourUseTypesFromServer
        }
        else if (ApplicationManagerEx.isInIntegrationTest()) {
          // With the property unset the result is null; any value other than a case-insensitive
          // "true" parses to false.
          System.getProperty("typescript.compiler.evaluation")?.let {
            return java.lang.Boolean.parseBoolean(it)
          }
        }
        return null
      }
  }
}

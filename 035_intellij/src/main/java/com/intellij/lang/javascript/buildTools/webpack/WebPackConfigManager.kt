/*
 * Tracks the user-chosen webpack config path and serves the config used for coding assistance. A
 * config set through setConfig takes precedence. Otherwise the cache is asked, which also
 * schedules its refresh. With no stored path, the default comes from the first locator extension
 * that detects a file.
 */
package com.intellij.lang.javascript.buildTools.webpack

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager

import kotlin.LazyThreadSafetyMode
import kotlin.jvm.JvmStatic
import kotlin.sequences.firstOrNull
import kotlin.sequences.mapNotNull
import kotlin.streams.asSequence

@State(name = "WebPackConfiguration")
class WebPackConfigManager(val project: Project) : PersistentStateComponent<WebPackConfiguration> {
  private val configuration = WebPackConfiguration(null)

  @Volatile
  private var forceConfig: WebPackConfig? = null

  /**
   * NONE mode gives no synchronization, so concurrent first calls may each run the initializer.
   */
  private val configCache: WebPackConfigCache by lazy(LazyThreadSafetyMode.NONE) {
    //Dirty hack, we have cyclic dependency here
    WebPackConfigCache.instance(project)
  }

  fun config() = forceConfig ?: configCache.value()

  fun setConfig(config: WebPackConfig?) {
    forceConfig = config
  }

  val configPathOrDefault
    get() = configuration.path ?: defaultPath

  /**
   * Cached per project and recomputed only after VFS structure modifications.
   */
  val defaultPath: String
    get() = CachedValuesManager.getManager(project).getCachedValue(project, object : CachedValueProvider<String> {
      override fun compute() =
        CachedValueProvider.Result.create(calcDefaultPath(), VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS)
    })

  /**
   * Extensions are tried in registration order and the search stops at the first non-null result.
   * It yields an empty string when no locator detects a config.
   */
  private fun calcDefaultPath(): String {
    return WebpackConfigLocator.EP_NAME.extensions()
             .asSequence()
             .mapNotNull { it.detectConfig(project) }
             .firstOrNull() ?: ""
  }

  override fun getState() = configuration

  override fun loadState(state: WebPackConfiguration) {
    val oldPath = configuration.path
    // Stored in system-independent form, so the same path typed with backslashes compares equal.
    // Only an actual change of path triggers a cache refresh.
    configuration.path = state.path?.let { FileUtil.toSystemIndependentName(it) }
    if (configuration.path != oldPath) {
      configCache.configChanged()
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): WebPackConfigManager = project.getService(WebPackConfigManager::class.java)
  }
}

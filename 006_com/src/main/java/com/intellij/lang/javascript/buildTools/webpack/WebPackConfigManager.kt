/*
 * Persists the project's chosen webpack config path and supplies the webpack config in use. A
 * config set through setConfig takes priority over the project cache. When no path is stored, the
 * first name in webpackNames that exists in the project base directory is the default. loadState
 * stores a path equal to that default as null, and tells the cache only when the stored path
 * changes.
 */
package com.intellij.lang.javascript.buildTools.webpack

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.lazyPub

/**
 * Search order for calcDefaultPath; the first existing file wins.
 */
internal val webpackNames = listOf("webpack.config.js", "webpack.config.ts", "webpack.base.conf.js", "webpack.dev.conf.js", "webpack.prod.conf.js", "webpack.babel.js")

@State(name = "WebPackConfiguration")
class WebPackConfigManager(val project: Project) : PersistentStateComponent<WebPackConfiguration> {

  companion object {
    @JvmStatic
    fun getInstance(project: Project): WebPackConfigManager {
      return project.getService(WebPackConfigManager::class.java)
    }
  }

  private val configuration = WebPackConfiguration(null)
  @Volatile
  private var forceConfig: WebPackConfig? = null
  private val configCache by lazy(LazyThreadSafetyMode.NONE) { WebPackConfigCache.instance(project) }
  // Computed once, so a config file created later does not change the default.
  private val defaultPath by lazyPub { calcDefaultPath() }

  fun config() = forceConfig ?: configCache.value()

  fun setConfig(config: WebPackConfig?) {
    forceConfig = config
  }

  fun getConfigPathOrDefault(): String {
    return configuration.path ?: defaultPath
  }

  private fun calcDefaultPath(): String {
    for(name in webpackNames) {
      if(LocalFileSystem.getInstance().findFileByPath(project.basePath + "/" + name) != null) {
        return (project.basePath + "/" + name)
      }
    }
    // No candidate exists in the base directory, so the default is the empty string.
    return ""
  }

  override fun getState(): WebPackConfiguration {
    return configuration
  }

  override fun loadState(state: WebPackConfiguration) {
    val oldPath = configuration.path
    val newPath = state.path?.let { FileUtil.toSystemIndependentName(it) }
    // Example: on Windows, "C:\p\webpack.config.js" becomes "C:/p/webpack.config.js". If that
    // equals the default, null is stored, so getState keeps only non-default paths.
    this.configuration.path = if (newPath == defaultPath) null else newPath
    if(configuration.path != oldPath) {
      configCache.configChanged()
    }
  }
}

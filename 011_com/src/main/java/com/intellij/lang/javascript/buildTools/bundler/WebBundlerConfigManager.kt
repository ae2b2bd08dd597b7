/*
 * Decides which bundler configuration applies to a PSI element, and persists the mode and optional
 * global path that steer that choice. resolveConfig checks the mode, then a test-only forced
 * config, and then the containing directory of the element. It looks that directory up in a
 * per-project cached map and hands the resulting evaluation context to the shared
 * WebBundlerConfigCache. applySettings normalizes incoming state, evicts the old path's entry,
 * bumps this tracker's count and notifies the cache. Changing a registry timeout drops this
 * bundler's cached configs.
 */
package com.intellij.lang.javascript.buildTools.bundler

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.SimpleModificationTracker
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueListener
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiElement
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiUtilCore
import org.jetbrains.annotations.TestOnly
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap

abstract class WebBundlerConfigManager(protected val project: Project) : PersistentStateComponent<WebBundlerConfiguration>, ModificationTracker, Disposable {
  /**
   * PUBLICATION mode lets the initializer run on several threads at once, but only one result is
   * published.
   */
  protected val cache: WebBundlerConfigCache by lazy(LazyThreadSafetyMode.PUBLICATION) { WebBundlerConfigCache.getInstance(project) }

  /**
   * Maps a directory to an Optional context, so that a "no config" answer can be cached too; a
   * ConcurrentHashMap cannot hold null values. A fresh empty map is built after any VFS structure
   * change, or after this manager's own modification count changes.
   */
  private val resolvedConfigsByDir: CachedValue<ConcurrentHashMap<VirtualFile, Optional<WebBundlerConfigEvaluationContext>>> = CachedValuesManager.getManager(project).createCachedValue(
    {
      CachedValueProvider.Result.create(ConcurrentHashMap<VirtualFile, Optional<WebBundlerConfigEvaluationContext>>(),
                                        VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS,
                                        this)})

  private val modificationTracker = SimpleModificationTracker()

  /**
   * Volatile so that a config set by setConfig on one thread is seen by resolveConfig on others.
   */
  @Volatile
  @TestOnly
  protected var forceConfig: WebBundlerConfig? = null

  abstract fun getBundlerId(): String

  protected abstract fun getConfiguration(): WebBundlerConfiguration

  @JvmOverloads
  fun resolveConfig(element: PsiElement? = null): WebBundlerConfig {
    val mode = getConfigurationMode()
    if (mode == WebBundlerConfigurationMode.DISABLED) {
      return WebBundlerConfigCache.EMPTY_CONFIG
    }
    val bundlerConfig = forceConfig
    if (bundlerConfig != null) {
      return bundlerConfig
    }
    return cache.getConfigForFile(resolveConfigEvaluationContext(element, mode == WebBundlerConfigurationMode.MANUAL))
  }

  /**
   * Runs as a read action because it reads PSI and VFS state. It yields null when the element is
   * missing or invalid, has no valid virtual file, or has no valid parent directory.
   */
  private fun resolveConfigEvaluationContext(element: PsiElement?, preferGlobalConfig: Boolean): WebBundlerConfigEvaluationContext? {
    return ReadAction.compute<WebBundlerConfigEvaluationContext?, RuntimeException> {
      if (element == null || !element.isValid) {
        return@compute null
      }
      val virtualFile = PsiUtilCore.getVirtualFile(element)
      if (virtualFile == null || !virtualFile.isValid) {
        return@compute null
      }
      val containingDir = virtualFile.parent

      if (containingDir == null || !(containingDir.isValid && containingDir.isDirectory)) {
        return@compute null
      }
      val configs = resolvedConfigsByDir.value
      // The plain get serves the common hit without entering computeIfAbsent. The key is only the
      // directory, so the element and preferGlobalConfig given on the first call decide the entry
      // until the map is rebuilt.
      val virtualFileConfig = configs[containingDir]
                              ?: configs.computeIfAbsent(containingDir) { computeConfigEvaluationContext(element, containingDir, preferGlobalConfig) }
      virtualFileConfig.orElse(null)
    }
  }

  protected abstract fun computeConfigEvaluationContext(element: PsiElement,
                                                        directory: VirtualFile,
                                                        preferGlobalConfig: Boolean): Optional<WebBundlerConfigEvaluationContext>

  fun getEvaluatedConfigs(): Collection<WebBundlerConfig> {
    return cache.getCachedConfigs(getBundlerId())
  }

  override fun getState(): WebBundlerConfiguration {
    return getConfiguration()
  }

  override fun loadState(state: WebBundlerConfiguration) {
    applySettings(state, false)
  }

  /**
   * Mutates the stored configuration in place. Example: path " C:\a\webpack.config.js " becomes
   * "C:/a/webpack.config.js"; a null or NONE mode then becomes MANUAL because a path exists. A
   * MANUAL mode with a blank path becomes AUTO.
   */
  fun applySettings(state: WebBundlerConfiguration, invalidate: Boolean = false) {
    // Old values are captured before mutation so that the change checks below can compare against
    // them.
    val oldPath = getConfiguration().path
    getConfiguration().path = state.path?.trim().takeUnless { it.isNullOrEmpty() }?.let { FileUtil.toSystemIndependentName(it) }
    val oldMode = getConfiguration().mode
    getConfiguration().mode = state.mode ?: WebBundlerConfigurationMode.NONE
    if (getConfiguration().mode == WebBundlerConfigurationMode.NONE) {
      if (getConfiguration().path != null) {
        getConfiguration().mode = WebBundlerConfigurationMode.MANUAL
      }
      else {
        getConfiguration().mode = WebBundlerConfigurationMode.AUTO
      }
    }
    else if (getConfiguration().mode == WebBundlerConfigurationMode.MANUAL && getConfiguration().path == null) {
      getConfiguration().mode = WebBundlerConfigurationMode.AUTO
    }

    // When the global path changes, the entry cached for the previous file is removed.
    if (getConfiguration().path != oldPath && !oldPath.isNullOrEmpty()) {
      ApplicationManager.getApplication().runReadAction(Computable {
        cache.remove(findFile(oldPath))
      })
    }

    // Nothing is bumped or notified unless path or mode actually changed. The bump also rebuilds
    // resolvedConfigsByDir, because this object is one of its dependencies.
    if (getConfiguration().path != oldPath || getConfiguration().mode != oldMode) {
      modificationTracker.incModificationCount()
      // The settings UI passes true here, which drops every cached config of this bundler.
      if (invalidate) {
        cache.removeAll(getBundlerId())
      }
      cache.notifyCacheChanged(true)
    }
  }

  protected fun findFile(path: String): VirtualFile? {
    return VirtualFileManager.getInstance().findFileByUrl(VfsUtil.pathToUrl(path))
  }

  @TestOnly
  fun setConfig(config: WebBundlerConfig?) {
    // Bumping the count also discards per-directory contexts resolved before the override.
    modificationTracker.incModificationCount()
    forceConfig = config
  }

  fun getGlobalConfigPath(): String {
    // Returns an empty string when no global path is set.
    return getConfiguration().path ?: ""
  }

  fun getConfigurationMode(): WebBundlerConfigurationMode {
    // A null stored mode is reported as AUTO.
    return getConfiguration().mode ?: WebBundlerConfigurationMode.AUTO
  }

  override fun getModificationCount(): Long {
    return modificationTracker.modificationCount
  }

  /**
   * Empty, but this object is the parent disposable of the registry listener, which is removed
   * when the manager is disposed.
   */
  override fun dispose() {
  }

  init {
    Registry.get("webpack.execution.timeout.ms")
      .addListener(object : RegistryValueListener {
        override fun afterValueChanged(value: RegistryValue) {
          // Cached configs for this bundler are discarded and listeners are notified, so configs
          // are evaluated again after the timeout value changes.
          cache.removeAll(getBundlerId())
          cache.notifyCacheChanged(true)
        }
      }, this)
  }
}

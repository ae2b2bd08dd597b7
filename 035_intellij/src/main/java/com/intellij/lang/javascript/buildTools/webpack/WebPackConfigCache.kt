/*
 * Holds a project's webpack config, persists it to a cache file and refreshes it in the
 * background. Reading the value reschedules a refresh on a pooled-thread alarm. The alarm hands
 * the recalculation to a sequential executor, so recalculations run one at a time. When a result
 * differs from the previous config, node-related packages are reconfigured through invokeLater,
 * guarded by the project's disposed condition. Persisted state restores config, timestamp and
 * version together.
 */
package com.intellij.lang.javascript.buildTools.webpack

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project
import com.intellij.util.Alarm
import com.intellij.util.concurrency.SequentialTaskExecutor

import java.util.concurrent.ExecutorService

@State(name = "webpackCache", storages = [Storage("\$CACHE_FILE\$")])
class WebPackConfigCache(private val project: Project) : PersistentStateComponent<StampedConfig>, Disposable {
  override fun dispose() {
  }

  private val alarm: Alarm
  private val threadPool: ExecutorService
  private val executor: WebPackExecutor

  init {
    alarm = Alarm(Alarm.ThreadToUse.POOLED_THREAD, this)
    threadPool = SequentialTaskExecutor.createSequentialApplicationPoolExecutor("Web Pack Cache")
    executor = WebPackExecutor()
  }
  @Volatile
  private var version: Int = -1
  @Volatile
  private var config: WebPackConfig = WebPackConfig()
  @Volatile
  private var timestamp: Long = -1L

  /**
   * Returns the current config at once, possibly stale. Each call cancels the pending request and
   * re-adds it 3000 ms out, so under repeated calls the refresh only fires after 3 s without a
   * call.
   */
  fun value(): WebPackConfig {
    scheduleUpdate(3000)
    return config
  }

  private fun scheduleUpdate(timeout: Int) {
    // In unit test mode nothing is scheduled, so the config stays as loaded or at its default.
    if (!alarm.isDisposed && !ApplicationManager.getApplication().isUnitTestMode) {
      alarm.cancelAllRequests()
      alarm.addRequest(ScheduleUpdateTask(this), timeout)
    }
  }

  private class ScheduleUpdateTask(cache: WebPackConfigCache) : Runnable {
    private val cache: WebPackConfigCache

    init {
      this.cache = cache
    }

    override fun run() {
      // The alarm only hands off; the sequential pool does the calculation, so overlapping
      // refreshes queue instead of running concurrently.
      cache.threadPool.execute(UpdateConfigTask(cache))
    }
  }

  private class UpdateConfigTask(cache: WebPackConfigCache) : Runnable {
    private val cache: WebPackConfigCache

    init {
      this.cache = cache
    }

    override fun run() {
      // The version is bumped before calculating. For example, from the initial -1 the first
      // update stores 0 and the next stores 1.
      val myVersion: Int = cache.version + 1
      cache.version = myVersion
      cache.timestamp = System.currentTimeMillis()
      val oldConfig: WebPackConfig = cache.config
      cache.config = cache.executor.calcConfig(cache.project)
      // Only a config that differs by equality triggers package reconfiguration; both the old and
      // the new config are passed on.
      if (oldConfig != cache.config) {
        ApplicationManager.getApplication().invokeLater(
          LoadStateTask(cache, oldConfig),
          cache.project.getDisposed()
        )
      }
    }
  }

  override fun getState(): StampedConfig {
    return StampedConfig(config, timestamp, version)
  }

  /**
   * Replaces all three fields and reconfigures packages only when the restored config differs from
   * the current one.
   */
  override fun loadState(state: StampedConfig) {
    val oldConfig: WebPackConfig = config
    config = state.config
    timestamp = state.timestamp
    version = state.version
    if (oldConfig != config) {
      ApplicationManager.getApplication().invokeLater(
        LoadStateTask(this, oldConfig),
        project.getDisposed()
      )
    }
    // A timestamp of -1 is the never-calculated initial value, so the message about the rules in
    // use is only logged for state produced by a real update.
    if (timestamp != -1L) {
      ApplicationManager.getApplication().invokeLater(object : Runnable {
        override fun run() {
          val configPath: String = WebPackConfigManager.getInstance(project).configPathOrDefault
          executor.logger.info("Module resolution rules from '" + configPath + "' are now used for coding assistance.")
        }
      }, project.getDisposed())
    }
  }

  private class LoadStateTask(cache: WebPackConfigCache, oldConfig: WebPackConfig) : Runnable {
    private val cache: WebPackConfigCache
    private val oldConfig: WebPackConfig

    init {
      this.cache = cache
      this.oldConfig = oldConfig
    }

    override fun run() {
      configureAllNodeRelatedPackages(cache.project, oldConfig, cache.config)
    }
  }

  /**
   * Refreshes with no delay, replacing any pending delayed refresh.
   */
  fun configChanged() {
    scheduleUpdate(0)
  }

  companion object {
    fun instance(project: Project): WebPackConfigCache {
      return project.getService(WebPackConfigCache::class.java)
    }
  }
}

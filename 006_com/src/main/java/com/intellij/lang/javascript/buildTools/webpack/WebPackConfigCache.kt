/*
 * Keeps the last evaluated webpack config for a project, persisted in the cache file with the
 * config file's timestamp and a format version. value() returns the current config at once and
 * schedules a debounced refresh. The refresh finds the config file on a pooled alarm thread, then
 * saves it on the UI thread under a write action. Files with syntax errors are skipped, and the
 * config is evaluated on a sequential executor only when the timestamp or version differ. Results
 * come back through loadState, which swaps the volatile fields, drops caches and restarts
 * highlighting when the config changed, and notifies the user.
 */
package com.intellij.lang.javascript.buildTools.webpack

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.StoragePathMacros
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.problems.WolfTheProblemSolver
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiManager
import com.intellij.util.Alarm
import com.intellij.util.PathUtil
import com.intellij.util.concurrency.SequentialTaskExecutor
import java.util.concurrent.ExecutorService

// special service to run evaluation of webpack config in background
@State(name = "webpackCache", storages = [Storage(StoragePathMacros.CACHE_FILE)])
class WebPackConfigCache(private val project: Project) : PersistentStateComponent<StampedConfig> {
  /**
   * Bound to the project, so it is disposed with it; cancelAllRequests on this alarm is what makes
   * updates debounced.
   */
  private val alarm: Alarm = Alarm(Alarm.ThreadToUse.POOLED_THREAD, project)
  /**
   * A single sequential queue, so two evaluations never run at the same time.
   */
  private val threadPool: ExecutorService = SequentialTaskExecutor.createSequentialApplicationPoolExecutor("webpackExecutor")
  private val executor = WebPackExecutor()
  @Volatile
  private var config = WebPackConfig()
  @Volatile
  private var timestamp: Long = -1
  @Volatile
  private var version: Int = -1

  fun value(): WebPackConfig {
    // Every read restarts the 3000 ms wait: calls at 0 and 2000 ms give one refresh at about 5000
    // ms.
    scheduleUpdate(3000)
    return config
  }

  private fun scheduleUpdate(timeout: Int) {
    // No background refresh in unit tests, so tests see only states set through loadState.
    if (alarm.isDisposed || ApplicationManager.getApplication().isUnitTestMode) return
    alarm.cancelAllRequests()
    alarm.addRequest(Runnable {
      val path = project.service<WebPackConfigManager>().getConfigPathOrDefault()

      // An empty path gives a null file, which resets the config below.
      val file: VirtualFile? =
          if (path.isNotEmpty()) VirtualFileManager.getInstance().findFileByUrl(VfsUtil.pathToUrl(path)) else null

      if (file != null) {
        val fileDocumentManager = FileDocumentManager.getInstance()
        ReadAction.compute<Document?, RuntimeException> { fileDocumentManager.getDocument(file) }?.let {
          val application = ApplicationManager.getApplication()
          application.invokeLater(
            Runnable {
              val psiDocumentManager = PsiDocumentManager.getInstance(project)
              WriteAction.run<Throwable> {
                // Commit and save first, so the evaluation reads the same text that the editor
                // shows.
                if (psiDocumentManager.isUncommited(it) || fileDocumentManager.isDocumentUnsaved(it)) {
                  psiDocumentManager.commitDocument(it)
                  fileDocumentManager.saveDocument(it)
                }

                if (WolfTheProblemSolver.getInstance(project).hasSyntaxErrors(file)) {
                  // Clears the config but keeps the current version; the other fields take the
                  // StampedConfig defaults.
                  loadState(StampedConfig(version = version))
                  return@run
                }

                // Submitted from inside the write action, but the executor runs it later on its
                // own thread, outside the lock.
                threadPool.submit(Runnable {
                  // re-evaluate only when the config file changed or the cached format version differs
                  if (file.timeStamp != timestamp || version != 5) {
                    val start = System.currentTimeMillis()
                    // The file stamp passed here is what the next refresh compares against to skip
                    // unchanged files.
                    val conf = executor.loadConfig(project, path, file.timeStamp)
                    logger<WebPackConfigCache>().info("webpack config evaluation took ${System.currentTimeMillis() - start} ms")
                    loadState(conf)
                  }
                })
              }
            }, project.disposed)
        }
      } else loadState(StampedConfig(version = version))
    }, timeout)
  }

  override fun getState(): StampedConfig = StampedConfig(config, timestamp, version)


  override fun loadState(state: StampedConfig) {
    // Kept so that a real change can be detected after the fields are replaced.
    val oldConfig = this.config
    this.config = state.config
    this.timestamp = state.timestamp
    this.version = state.version
    if (oldConfig != this.config) {
      val application = ApplicationManager.getApplication()
      application.invokeLater(
        Runnable {
          // resolve results depending on the previous config are outdated now
          if (oldConfig != config) {
            PsiManager.getInstance(project).dropPsiCaches()
            DaemonCodeAnalyzer.getInstance(project).restart()
          }
        }, project.disposed)
    }
    // Fires on every load with a real stamp, including one restored from the cache file.
    if (timestamp != -1L) {
      val application = ApplicationManager.getApplication()
      application.invokeLater(
        Runnable {
          val configPath = WebPackConfigManager.getInstance(project).getConfigPathOrDefault()
          executor.notifier.notify(project, "Module resolution rules from <a href='#'>${PathUtil.getFileName(configPath)}</a> are now used for coding assistance.", MessageType.INFO, configPath)
        }, project.disposed)
    }
  }

  /**
   * Refreshes with no delay and cancels any pending delayed refresh.
   */
  fun configChanged() = scheduleUpdate(0)

  companion object {
    fun instance(project: Project): WebPackConfigCache = project.service()
  }
}

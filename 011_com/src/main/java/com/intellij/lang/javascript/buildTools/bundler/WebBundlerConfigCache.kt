/*
 * Keeps one bundler config per evaluation context and answers lookups at once with whatever is
 * stored, while stale entries are re-evaluated in the background. getConfigForFile compares the
 * stored timestamp and version with the file, and on a mismatch schedules a debounced update. The
 * update prunes dead entries, commits and saves pending edits on the UI thread, then runs each
 * evaluator in turn on a sequential executor. If any result changed, notifyCacheChanged bumps the
 * modification tracker, drops PSI caches, restarts highlighting and, when output moved, fires a
 * roots change after indexing. Entries persist across sessions through getState/loadState.
 */
package com.intellij.lang.javascript.buildTools.bundler

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.ide.impl.TrustedProjects
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.StoragePathMacros
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.runAndLogException
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.RootsChangeRescanningInfo
import com.intellij.openapi.roots.ex.ProjectRootManagerEx
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.EmptyRunnable
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.SimpleModificationTracker
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.problems.WolfTheProblemSolver
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiManager
import com.intellij.util.Alarm
import com.intellij.util.concurrency.SequentialTaskExecutor
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Stored in the IDE cache file, not in project settings.
 */
@State(name = "webBundlerCache", storages = [Storage(StoragePathMacros.CACHE_FILE)])
class WebBundlerConfigCache(private val project: Project) : PersistentStateComponent<WebBundlerConfigCacheState>, Disposable {

  /**
   * Debounces updates on a pooled thread; it is disposed with this component, which makes
   * scheduleUpdate a no-op afterwards.
   */
  private val alarm = Alarm(Alarm.ThreadToUse.POOLED_THREAD, this)
  /**
   * Evaluations submitted here run one at a time, in submission order.
   */
  private val executor: ExecutorService = SequentialTaskExecutor.createSequentialApplicationPoolExecutor("Web Bundler Cache")
  /**
   * True while a roots-change event is queued, so bursts of changes produce only one rescan.
   */
  private val rootsChangedScheduled = AtomicBoolean()
  /**
   * Shared by the caller thread, the alarm thread, the executor and the UI thread, hence a
   * concurrent map; entries are replaced whole, never mutated.
   */
  private val configs: ConcurrentHashMap<WebBundlerConfigEvaluationContext, WebBundlerStampedConfig> = ConcurrentHashMap()
  private val bundlerDefinitionsProvider: WebBundlerDefinitionsProvider = WebBundlerDefinitionsProvider.getInstance(project)

  private val simpleModificationTracker = SimpleModificationTracker()
  val modificationTracker: ModificationTracker
    get() = simpleModificationTracker

  override fun dispose() {
  }

  /**
   * Never blocks outside unit-test mode: a null context or invalid file yields EMPTY_CONFIG,
   * otherwise the stored config is returned even if stale.
   */
  fun getConfigForFile(context: WebBundlerConfigEvaluationContext?): WebBundlerConfig {
    if (context == null) return EMPTY_CONFIG
    val file = context.file
    if (!file.isValid) return EMPTY_CONFIG
    // putIfAbsent keeps an existing entry; only the first request for a context stores a
    // placeholder.
    configs.putIfAbsent(context, WebBundlerStampedConfig.createConfigForEvaluation(context))
    var requiresUpdate = false
    val stampedConfig = configs[context]
    // 9 is the expected stamped config version
    if (stampedConfig == null || stampedConfig.timestamp != file.timeStamp || stampedConfig.version != 9) requiresUpdate = true
    if (requiresUpdate) {
      // scheduleUpdate does nothing in tests, so tests evaluate synchronously and read the fresh
      // entry.
      if (ApplicationManager.getApplication().isUnitTestMode) {
        LOG.runAndLogException { runConfigEvaluator(context) } // for tests

        return configs[context]?.config ?: EMPTY_CONFIG
      }
      if (LOG.isDebugEnabled) {
        LOG.debug("Scheduling update for file: '${file.path}'")
      }
      scheduleUpdate()
    }
    // Uses the entry read before scheduling, so callers see the old config until the background
    // update replaces it.
    return stampedConfig?.config ?: EMPTY_CONFIG
  }

  /**
   * Returns a snapshot of current entries for one bundler, which may include stale or placeholder
   * configs.
   */
  fun getCachedConfigs(bundlerId: String): List<WebBundlerConfig> =
    configs.values
      .asSequence()
      .filter { it.bundlerId == bundlerId }
      .map { it.config }
      .toList()

  /**
   * Each call cancels the pending request, so five calls within 3000 ms lead to a single update
   * 3000 ms after the last one.
   */
  fun scheduleUpdate(timeout: Int = UPDATE_TIMEOUT) {
    if (alarm.isDisposed) return
    if (ApplicationManager.getApplication().isUnitTestMode) return
    alarm.cancelAllRequests()
    alarm.addRequest(this::update, timeout)
  }

  private fun update() {
    ApplicationManager.getApplication().runReadAction(Computable {
      // Drops contexts whose file is gone or whose bundler definition no longer exists, so they
      // are neither evaluated nor persisted.
      configs.keys.removeIf { !it.file.isValid || bundlerDefinitionsProvider.findDefinitionById(it.bundlerId) == null }
    })
    if (configs.isEmpty()) return

    if (!TrustedProjects.isTrusted(project)) {
      LOG.info("Web bundler config evaluation skipped for untrusted project")
      return
    }

    // Null means the project is closed or disposed, and the update is abandoned.
    val indicator = createProcessIndicator() ?: return

    ProgressManager.getInstance().runProcess({
                                               if (LOG.isDebugEnabled) {
                                                 LOG.debug("Configs: $configs")
                                               }
                                               val changes = ArrayList<WebBundlerConfigChange>(configs.size)
                                               for (context in configs.keys) {
                                                 indicator.checkCanceled()
                                                 // get() waits for each evaluation, so contexts run
                                                 // one after another and cancellation is checked
                                                 // between them.
                                                 val change = evaluateConfig(context).get()
                                                 changes.add(change)
                                               }
                                               // Listeners are notified only if some change has
                                               // resolveChanged set; rootsChanged then decides
                                               // whether roots are rescanned too.
                                               val resolveChanged = changes.any { it.resolveChanged }
                                               val rootsChanged = changes.any { it.rootsChanged }
                                               if (LOG.isDebugEnabled) {
                                                 LOG.debug("Resolve changed: $resolveChanged, roots changed: $rootsChanged")
                                               }
                                               if (resolveChanged) {
                                                 notifyCacheChanged(rootsChanged)
                                               }
                                             }, indicator)
  }

  private fun createProcessIndicator(): ProgressIndicator? {
    // Built on the UI thread because a backgroundable indicator shows UI.
    return invokeAndWaitIfNeeded {
      if (project.isDisposed || !project.isOpen) {
        return@invokeAndWaitIfNeeded null
      }

      return@invokeAndWaitIfNeeded if (ApplicationManager.getApplication().isUnitTestMode) EmptyProgressIndicator()
      else BackgroundableProcessIndicator(project, JavaScriptBundle.message("web.bundler.analyzing.configs.progress"), "", "", false)
    }
  }

  /**
   * Yields a completed UNMODIFIED future when there is no document, the file or project is gone,
   * or the file has syntax errors; otherwise an evaluation on the executor.
   */
  private fun evaluateConfig(context: WebBundlerConfigEvaluationContext): CompletableFuture<WebBundlerConfigChange> {
    var result: CompletableFuture<WebBundlerConfigChange> = CompletableFuture.completedFuture<WebBundlerConfigChange>(
      WebBundlerConfigChange.UNMODIFIED
    )

    val fileDocumentManager = FileDocumentManager.getInstance()

    val document: Document = ApplicationManager.getApplication().runReadAction(
      Computable {
        fileDocumentManager.getDocument(context.file)
      }) ?: return result

    // Commit and save happen in a write action on the UI thread, so the file on disk matches the
    // editor before the evaluator reads it.
    invokeAndWaitIfNeeded {
      ApplicationManager.getApplication().runWriteAction(Computable {
        if (context.file.isValid && !project.isDisposed) {
          val psiDocumentManager = PsiDocumentManager.getInstance(project)
          if (psiDocumentManager.isUncommited(document) || fileDocumentManager.isDocumentUnsaved(document)) {
            psiDocumentManager.commitDocument(document)
            fileDocumentManager.saveDocument(document)
          }

          // A file with syntax errors gets an empty config marked up to date, which stops it being
          // retried until its timestamp changes; this path reports UNMODIFIED.
          if (WolfTheProblemSolver.getInstance(project).hasSyntaxErrors(context.file)) {
            configs.put(context, WebBundlerStampedConfig.createEmptyUpToDateConfig(context))
          }
          else {
            result = CompletableFuture.supplyAsync<WebBundlerConfigChange>({ runConfigEvaluator(context) }, executor)
          }
        }
      })
    }

    return result
  }

  /**
   * Reloads the config only if the entry is still stale, and classifies the change for the caller.
   */
  private fun runConfigEvaluator(context: WebBundlerConfigEvaluationContext): WebBundlerConfigChange {
    val file = context.file
    val workingDir = context.workingDir
    val bundlerId = context.bundlerId
    // Path and timestamp are read together in one read action so they describe the same file
    // state.
    val pair: Pair<String, Long>? = ApplicationManager.getApplication().runReadAction(Computable {
      if (project.isDisposed || !file.isValid) null
      else file.path to file.timeStamp
    })
    if (pair == null) return WebBundlerConfigChange.UNMODIFIED

    val path = pair.first
    val timestamp = pair.second

    val prevStampedConfig = configs[context]
    // Checked again because an earlier evaluation may already have refreshed this entry.
    if (prevStampedConfig == null || prevStampedConfig.timestamp != timestamp || prevStampedConfig.version != 9) {

      if (LOG.isDebugEnabled) {
        LOG.debug("Previous config: $prevStampedConfig, context: $context")
      }

      val start = System.currentTimeMillis()
      val bundlerDefinition = bundlerDefinitionsProvider.findDefinitionById(bundlerId)
      if (bundlerDefinition == null) {
        if (LOG.isDebugEnabled) {
          LOG.debug("Bundler definition with id=$bundlerId is not found")
        }
        // Without a definition the context cannot be evaluated, so it is dropped rather than
        // retried.
        configs.remove(context)
        return WebBundlerConfigChange.UNMODIFIED
      }

      val executor = bundlerDefinition.createConfigExecutor(project)
      val stampedConfig = executor.loadConfig(path, timestamp, workingDir)
      LOG.info("$bundlerId config evaluation for '$path' took ${System.currentTimeMillis() - start} ms")
      configs[context] = (stampedConfig)
      // With no previous entry, a new config whose output is non-null reports ROOTS_CHANGED and
      // one with null output reports RESOLVE_CHANGED; equal configs report UNMODIFIED.
      if (prevStampedConfig?.config != stampedConfig.config) {
        val output = prevStampedConfig?.config?.output
        return if (output != stampedConfig.config.output) WebBundlerConfigChange.ROOTS_CHANGED else WebBundlerConfigChange.RESOLVE_CHANGED
      }
    }
    return WebBundlerConfigChange.UNMODIFIED
  }

  /**
   * Saves entries for valid files only; an entry without a path is saved as a fresh placeholder
   * for its context.
   */
  override fun getState(): WebBundlerConfigCacheState {
    val newConfigs = ArrayList<WebBundlerStampedConfig>()
    for ((context, config) in configs) {
      val config =
        when {
          !context.file.isValid -> null
          config.path.isNullOrEmpty() -> WebBundlerStampedConfig.createConfigForEvaluation(context)
          else -> config
        }
      if (config != null) {
        newConfigs.add(config)
      }
    }
    return WebBundlerConfigCacheState(newConfigs)
  }

  override fun loadState(state: WebBundlerConfigCacheState) {
    for (config in state.configs) {
      // Entries lacking a path, a live file or a bundler id cannot be rebuilt into a context and
      // are skipped.
      val path = config.path ?: continue
      val file = VirtualFileManager.getInstance().findFileByUrl(VfsUtil.pathToUrl(path))
      if (file == null || !file.isValid) continue
      val bundlerId = config.bundlerId
      if (bundlerId.isNullOrEmpty()) continue

      // Asynchronous refresh picks up edits made while the IDE was closed, then schedules an
      // update.
      file.refresh(true, false) {
        scheduleUpdate()
      }

      // The saved config is kept, so if the timestamp still matches after refresh it is reused
      // without re-evaluation.
      configs[WebBundlerConfigEvaluationContext(file, config.workingDir, config.bundlerId)] = config
    }
  }

  /**
   * Removes every context for the file, whatever its bundler; no change notification is sent.
   */
  fun remove(file: VirtualFile?) {
    file ?: return
    configs.keys.removeIf { context -> context.file == file }
  }

  /**
   * Removes every context of one bundler; no change notification is sent.
   */
  fun removeAll(bundlerId: String) {
    configs.keys.removeIf { context -> context.bundlerId == bundlerId }
  }

  fun notifyCacheChanged(rootsChanged: Boolean = false) {
    // Runs on the UI thread later and is skipped once the project is disposed.
    ApplicationManager.getApplication().invokeLater(Runnable {
      simpleModificationTracker.incModificationCount()
      PsiManager.getInstance(project).dropPsiCaches()
      DaemonCodeAnalyzer.getInstance(project).restart()
      if (rootsChanged) {
        scheduleRootsChangedEvent()
      }
    }, project.disposed)
  }

  private fun scheduleRootsChangedEvent() {
    // Only the first caller queues the event; later callers return until it has run.
    if (!rootsChangedScheduled.compareAndSet(false, true)) return

    DumbService.getInstance(project).runWhenSmart {
      try {
        ApplicationManager.getApplication().runWriteAction(
          Computable {
            ProjectRootManagerEx.getInstanceEx(project).makeRootsChange(EmptyRunnable.getInstance(),
                                                                        RootsChangeRescanningInfo.RESCAN_DEPENDENCIES_IF_NEEDED)
          })
      }
      finally {
        // Reset in finally so a failed roots change does not block later ones.
        rootsChangedScheduled.set(false)
      }
    }
  }

  companion object {

    private val LOG: Logger = Logger.getInstance(WebBundlerConfigCache::class.java)

    /**
     * Debounce delay in milliseconds for scheduleUpdate.
     */
    private const val UPDATE_TIMEOUT: Int = 3000


    /**
     * Shared fallback returned whenever no usable config exists.
     */
    val EMPTY_CONFIG: WebBundlerConfig = WebBundlerConfig()

    fun getInstance(project: Project): WebBundlerConfigCache = project.service<WebBundlerConfigCache>()
  }
}

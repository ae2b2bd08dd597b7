/*
 * Connects the IDE's Flow support to a Flow language server over LSP. Editor events, definition,
 * hover-type, completion and highlighting requests go through a JSLanguageServiceExecutorImpl
 * queue whose protocol is a FlowJSLanguageServerConnector. Every query passes through submitQuery,
 * which spends one timeout budget across two waits: first for the queue to run the task, then for
 * the server's reply. Definition and hover results are also memoised per request parameters. The
 * connector, its highlighting cache and its opened-files tracker are read from the current process
 * on each access, so they are null until the queue exists, and shutdown sends LSP shutdown/exit
 * with a fallback timer.
 */
package com.intellij.lang.javascript.flow.lsp

import com.intellij.codeInsight.completion.CompletionInitializationContext
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.flow.FlowJSServerManager
import com.intellij.lang.javascript.flow.FlowJSServerService
import com.intellij.lang.javascript.flow.FlowJSSettingsManager
import com.intellij.lang.javascript.flow.flowconfig.FlowJSConfig
import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.javascript.psi.JSElement
import com.intellij.lang.javascript.service.JSHighlightingInfoBuilder
import com.intellij.lang.javascript.service.JSLanguageServiceExecutorImpl
import com.intellij.lang.javascript.service.JSLanguageServiceUtil
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileEvent
import com.intellij.openapi.vfs.VirtualFileListener
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiModificationTracker
import com.intellij.util.Alarm
import com.intellij.util.SingleAlarm
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.concurrency.annotations.RequiresEdt

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

internal class FlowJSLspService(config: FlowJSConfig, project: Project) : FlowJSServerService(config, project) {
  /**
   * One reporter is shared by the queue built in createLanguageServiceQueue and by highlight,
   * which logs the current errors through it.
   */
  private val myReporter = createDefaultReporter()
  /**
   * Runs on the Swing thread and is tied to this service as its parent disposable. It gathers
   * unsaved Flow documents across the whole project (null filter argument) and saves only when
   * that list is non-empty.
   */
  private val saveAlarm = SingleAlarm(
    {
      val toSave = getUnsavedFlowDocuments(myProject, null)
      if (toSave.isNotEmpty()) {
        saveFiles(toSave)
      }
    },
    SAVE_DELAY, Alarm.ThreadToUse.SWING_THREAD, this)
  /**
   * Holds a single cached map that both definition and hover queries share, keyed by their
   * parameter objects.
   */
  private val queryCacheHolder: UserDataHolder = UserDataHolderBase()

  /**
   * Null whenever the process is not a JSLanguageServiceExecutorImpl or its protocol is not the
   * Flow connector, so every dependent property below is null as well.
   */
  private val languageServerConnector: FlowJSLanguageServerConnector?
    get() = (process as? JSLanguageServiceExecutorImpl)?.protocol as? FlowJSLanguageServerConnector

  val languageServer: LanguageServer?
    get() = languageServerConnector?.server

  private val highlightingCache: FlowJSHighlightingCache?
    get() = languageServerConnector?.myHighlightingCache

  private val openedFilesTracker: FlowJSOpenedFilesTracker?
    get() = languageServerConnector?.myOpenedFilesTracker

  override fun openEditor(file: VirtualFile) {
    // Files are only reported as opened when the project passes the TypeScript service check and
    // the service is running; otherwise the call does nothing.
    if (!TypeScriptLanguageServiceUtil.checkProject(myProject)) return
    if (!isServiceStarted) return
    openedFilesTracker?.openEditor(file, this, process as? JSLanguageServiceExecutorImpl)
  }

  @RequiresEdt
  override fun closeLastEditor(file: VirtualFile) {
    // Unlike openEditor, there is no started check here; a missing tracker, server or executor is
    // passed through as null or skipped by the safe call.
    openedFilesTracker?.closeLastEditor(file, languageServer, process as? JSLanguageServiceExecutorImpl)
  }

  /**
   * The lspQuery argument is curried: it maps the parameters to a function of the server, so the
   * parameters are bound before the server is known inside submitQuery.
   */
  private fun <K, V> getFromCacheOrSubmitQuery(
    lspQueryParams: K,
    timeoutMillis: Long,
    lspQuery: (K) -> ((LanguageServer) -> CompletableFuture<V>)
  ): V? {
    // results are kept per query parameters until PSI changes or the timeout tracker reports a change
    val cache = CachedValuesManager.getManager(myProject).getCachedValue(queryCacheHolder) {
      // The whole map is dropped on any PSI modification, or once
      // EverChangedAfterTimeoutTracker(1000) reports a change.
      CachedValueProvider.Result(
        LinkedHashMap<K, V>(),
        PsiModificationTracker.MODIFICATION_COUNT,
        EverChangedAfterTimeoutTracker(1000)
      )
    }
    val resultFromCache = cache[lspQueryParams]
    if (resultFromCache != null) return resultFromCache
    // Null results from a timeout or a missing server are never stored, so the next call asks the
    // server again.
    val result = submitQuery(timeoutMillis, lspQuery(lspQueryParams)) ?: return null
    cache[lspQueryParams] = result
    return result
  }

  /**
   * Returns null when there is no executor or server, or when the budget runs out. For example,
   * with a 500 ms timeout, if the queue hands back the server future after 200 ms, only 300 ms
   * remain for the reply; if the full 500 ms have passed already, no second wait happens.
   */
  private fun <T> submitQuery(timeoutMillis: Long, lspQuery: (LanguageServer) -> (CompletableFuture<T>)): T? {
    val start = System.currentTimeMillis()
    val connector = getProcess() as? JSLanguageServiceExecutorImpl ?: return null
    val languageServerConnector = connector.protocol as? FlowJSLanguageServerConnector
    val languageServer = languageServerConnector?.server ?: return null
    // The queued task only starts the LSP request, so this future yields another future that still
    // has to be awaited.
    val languageServerServiceFuture = connector.submit(null) { lspQuery(languageServer) }
    val lspQueryFuture = JSLanguageServiceUtil.awaitFuture(languageServerServiceFuture, timeoutMillis) ?: return null
    val afterGetLspQueryFuture = System.currentTimeMillis()
    if (afterGetLspQueryFuture - start >= timeoutMillis) return null
    return JSLanguageServiceUtil.awaitFuture(lspQueryFuture, timeoutMillis - (afterGetLspQueryFuture - start))
  }

  override fun getDefinitionOfElement(document: Document, element: PsiElement): PsiElement? {
    val containingFile = element.containingFile
    val positionParams = getPositionParams(containingFile, document, element.textOffset)
    val definition =
      getFromCacheOrSubmitQuery(positionParams, DEFINITION_TIMEOUT_MILLIS) { params ->
        { server -> server.textDocumentService.definition(params) }
      } ?: return null
    // Only a plain list with exactly one location is used; an empty list, several candidates or
    // the link-based right-hand form all give null.
    if (definition.left.size != 1) return null
    val location = definition.left[0]
    // The LSP URI is turned into a local path, so targets outside the local file system give null.
    val locationFile = LocalFileSystem.getInstance().findFileByPath(VfsUtil.urlToPath(location.uri)) ?: return null
    return getElementByPosition(locationFile, location.range.start.line, location.range.start.character)
  }

  /**
   * Module lookup is the same LSP definition request.
   */
  override fun findModuleOfElement(document: Document, element: PsiElement): PsiElement? =
    getDefinitionOfElement(document, element)

  override fun getTypeOfElement(element: JSElement): String? {
    val file = element.containingFile
    // A document is needed to turn the element offset into an LSP line and character.
    val doc = PsiDocumentManager.getInstance(myProject).getDocument(file) ?: return null
    val positionParams = getHoverParams(file, doc, element.textOffset)
    val hover = getFromCacheOrSubmitQuery(positionParams, TYPEOF_TIMEOUT_MILLIS) { params ->
      { server -> server.textDocumentService.hover(params) }
    } ?: return null
    if (hover.contents.left.isEmpty()) return null
    val contents = hover.contents.left[0]
    // Uses the first hover entry. It is either a plain string or a marked string whose value is
    // returned.
    return contents.left ?: contents.right.value
  }

  /**
   * Nothing needs preparing before completion for this service.
   */
  override fun beforeCompletion(context: CompletionInitializationContext) = Unit

  override fun getCompletionOfElement(
    originalFile: PsiFile,
    document: Document,
    parameters: CompletionParameters,
    text: String
  ): Map<String, String> {
    val params = getPositionParams(originalFile, document, parameters.offset)
    // Completion results are not cached, since they depend on the exact caret offset and the text
    // being typed.
    val completion = submitQuery(COMPLETION_TIMEOUT_MILLIS) { server ->
      server.textDocumentService.completion(CompletionParams(params.textDocument, params.position))
    }
    // Accepts both the plain item list and the CompletionList form and maps each label to its
    // detail; if two items share a label, the later one wins.
    return (completion?.left ?: completion?.right?.items ?: listOf()).associate { it.label to it.detail }
  }

  /**
   * These definition parameters also supply the document and position for completion requests.
   */
  private fun getPositionParams(originalFile: PsiFile, doc: Document, offset: Int): DefinitionParams {
    val documentIdentifier = TextDocumentIdentifier(originalFile.virtualFile.toURI())
    val position = getPositionByOffset(doc, offset)
    return DefinitionParams(documentIdentifier, position)
  }

  private fun getHoverParams(originalFile: PsiFile, doc: Document, offset: Int): HoverParams {
    val documentIdentifier = TextDocumentIdentifier(originalFile.virtualFile.toURI())
    val position = getPositionByOffset(doc, offset)
    return HoverParams(documentIdentifier, position)
  }

  /**
   * No coverage is reported for this service.
   */
  override fun getCoverageOfFile(originalFile: PsiFile): List<JSAnnotationError> =
    emptyList()

  override fun highlight(file: PsiFile): CompletableFuture<List<JSAnnotationError>>? {
    // Highlights come from the cache that the connector fills. Null means there is no connector
    // yet or nothing is cached for the file; otherwise the result is logged and returned as an
    // already-completed future.
    val highlights = highlightingCache?.getHighlights(file) ?: return null
    myReporter.logCurrentErrors(file.virtualFile, highlights)
    return CompletableFuture.completedFuture(highlights)
  }

  override fun createLanguageServiceQueue(): JSLanguageServiceExecutorImpl {
    val connector = FlowJSLanguageServerConnector(myProject, myConfig)
    val languageServiceQueue: JSLanguageServiceExecutorImpl = JSLanguageServiceExecutorImpl(
      myProject, connector, myProcessConnector,
      myReporter
    )
    // The connector is disposed together with the queue.
    Disposer.register(languageServiceQueue, connector)
    // Files already open in editors are reported to the new server as the first queued task. Only
    // files that FlowJSServerManager assigns to this service are included, and they are collected
    // under a read action.
    languageServiceQueue.submit(JavaScriptBundle.message("progress.text.initializing.opened.files")) {
      val files = ApplicationManager.getApplication().runReadAction(Computable {
        JSHighlightingInfoBuilder.getFilteredOpenedFiles(myProject) { file -> isAcceptable(file) }
      })
      for (file in files.keys) {
        if (FlowJSServerManager.isServiceOfFile(file, this@FlowJSLspService, myProject)) {
          openEditor(file)
        }
      }
    }
    VirtualFileManager.getInstance().addVirtualFileListener(object : VirtualFileListener {
      override fun contentsChanged(event: VirtualFileEvent) {
        // Only changes caused by saving a document are forwarded to the tracker.
        if (!event.isFromSave) return
        openedFilesTracker?.fileSaved(
          event.file,
          languageServer,
          process as? JSLanguageServiceExecutorImpl
        )
      }
    }, languageServiceQueue)
    return languageServiceQueue
  }

  override fun dispose() {
    try {
      // Starts the Flow binary with "stop" in the config directory to end its background server;
      // the process is started but not awaited.
      val executable = FlowJSSettingsManager.getInstance(myProject).rawSettings.flowExecutable
      if (executable != null) {
        val commandLine = executable.createCommandLine(myProject)
        commandLine.addParameter("stop")
        commandLine.setWorkDirectory(myConfig.configDirectory.path)
        commandLine.createProcess()
      }
    }
    finally {
      // The parent cleanup runs even if building or starting the stop command throws.
      super.dispose()
    }

  }

  fun requestSave() {
    // With auto-save off, requests are ignored; otherwise the alarm batches them into one delayed
    // save.
    if (FlowJSSettingsManager.isAutoSaveEnabled(myProject)) {
      saveAlarm.request()
    }
  }

  override fun shutdown() {
    val server = languageServer
    // Without a server or an executor, the parent shutdown is done at once.
    if (server == null) {
      super.shutdown()
      return
    }
    val jsLanguageServiceExecutorImpl = process as? JSLanguageServiceExecutorImpl
    if (jsLanguageServiceExecutorImpl == null) {
      super.shutdown()
      return
    }
    // Inside the queue, the code waits up to one second for the shutdown acknowledgement, then
    // sends exit and schedules the parent shutdown on the event thread.
    val serverShutdownFuture = jsLanguageServiceExecutorImpl.submit(null) {
      try {
        server.shutdown().get(1, TimeUnit.SECONDS)
      }
      catch (e: TimeoutException) {
        // no acknowledgement in time, exit anyway
      }
      server.exit()
      ApplicationManager.getApplication().invokeLater {
        super.shutdown()
      }
    }
    // if the server hasn't stopped in time, shut down anyway and cancel the pending request
    AppExecutorUtil.getAppScheduledExecutorService().schedule({
                                                                // After 1500 ms, a task that is still pending gets
                                                                // the parent shutdown scheduled on the event thread,
                                                                // and the task itself is cancelled.
                                                                if (!serverShutdownFuture.isDone) {
                                                                  ApplicationManager.getApplication().invokeLater {
                                                                    super.shutdown()
                                                                  }
                                                                  serverShutdownFuture.cancel(true)
                                                                }
                                                              }, 1500, TimeUnit.MILLISECONDS)
  }
}

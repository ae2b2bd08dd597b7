/*
 * Adapts the TypeScript service interface to a platform LSP server, found by provider class,
 * turning completion, navigation, hover and highlighting requests into LSP requests. A listener on
 * the server manager tracks pushed diagnostics for each file. Opening or editing a file resets a
 * counter, and each push increments it. Highlighting waits on a deferred until enough pushes
 * arrive or a timeout passes. Type evaluation and custom commands run through a priority task
 * queue created at construction. Restart stops the server, then drops the caches of both the
 * evaluation support and that queue.
 */
package com.intellij.lang.typescript.lsp

import com.google.gson.JsonElement
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.lang.javascript.documentation.JSDocumentationUtils
import com.intellij.lang.javascript.ecmascript6.TypeScriptAnnotatorCheckerProvider
import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.javascript.psi.JSFunctionType
import com.intellij.lang.javascript.service.JSLanguageServiceUsagesCollector
import com.intellij.lang.javascript.service.TypeScriptServiceOutOfMemoryDetector
import com.intellij.lang.javascript.service.adjustIntoIdentifier
import com.intellij.lang.javascript.service.createServerLifecycleSpanIfNeeded
import com.intellij.lang.javascript.service.normalizedNameAndPath
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject
import com.intellij.lang.typescript.compiler.PrioritySuspendingTaskQueue
import com.intellij.lang.typescript.compiler.PrioritySuspendingTaskQueueFactory
import com.intellij.lang.typescript.compiler.TypeScriptLanguageServiceAnnotatorCheckerProvider
import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.lang.typescript.compiler.TypeScriptServiceEvaluationSupport
import com.intellij.lang.typescript.compiler.TypeScriptServiceQueueCommand
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil
import com.intellij.lang.typescript.compiler.languageService.TypeScriptMessageBus
import com.intellij.lang.typescript.compiler.languageService.ide.decorateTypeScriptServiceLookupElement
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptQuickInfoResponse
import com.intellij.lang.typescript.documentation.getQuickInfoTimeout
import com.intellij.lang.typescript.tsc.TypeScriptServiceEvaluationSupportBase
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspServer
import com.intellij.platform.lsp.api.LspServerManager
import com.intellij.platform.lsp.api.LspServerManagerListener
import com.intellij.platform.lsp.api.LspServerSupportProvider
import com.intellij.platform.lsp.api.customization.LspCompletionSupport
import com.intellij.platform.lsp.impl.LspServerImpl
import com.intellij.platform.lsp.impl.completion.processCompletionItemsImpl
import com.intellij.platform.lsp.impl.documentation.LspDocumentationData
import com.intellij.platform.lsp.impl.documentation.createLspDocumentationData
import com.intellij.platform.lsp.impl.highlighting.DiagnosticAndQuickFixes
import com.intellij.platform.lsp.util.getOffsetInDocument
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.text.SemVer
import io.opentelemetry.api.trace.Span
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import java.util.stream.Stream
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.MarkupContent
import org.jetbrains.annotations.ApiStatus

/**
 * Subclasses supply the provider class that selects the server. They may override the expected
 * push count, navigation enablement, quick-info building and the annotation error filter.
 */
abstract class BaseLspTypeScriptService(
  protected val project: Project,
  private val providerClass: Class<out LspServerSupportProvider>
) : TypeScriptService, Disposable {

  /**
   * Number of diagnostics pushes after an open or edit that counts as complete. A subclass whose
   * server publishes several times per change can raise it so highlighting does not read a partial
   * set.
   */
  protected open val expectedPushDiagnosticsCount: Int = 1

  /**
   * Entries are created by the listener on open or edit and removed once complete. A file with no
   * entry is never waited on.
   */
  private val pendingDiagnostics = ConcurrentHashMap<VirtualFile, PendingDiagnosticsInfo>()

  /**
   * Counts pushes since the last reset and completes the deferred once the count reaches the
   * expected number. For example, with an expected count of 2, an open resets the count to 0, the
   * first push makes it 1, and the second makes it 2 and completes. A completed deferred stays
   * completed.
   */
  private class PendingDiagnosticsInfo(
    val expectedPushDiagnosticsCount: Int
  ) {
    private val _deferred: CompletableDeferred<Unit> = CompletableDeferred()

    val deferred: Deferred<Unit>
      get() = _deferred

    val isCompleted: Boolean
      get() = _deferred.isCompleted

    private var count: Int = 0

    // Resets only the counter and keeps the same deferred, so callers already awaiting it wait for
    // the new round of pushes. Synchronized with diagnosticsReceived, so a reset and an increment
    // never interleave.
    fun expectDiagnostics() = synchronized(this) {
      count = 0
    }

    // The completion check stops counting once done, so extra pushes have no effect.
    fun diagnosticsReceived() = synchronized(this) {
      if (!_deferred.isCompleted) {
        count += 1
        if (count >= expectedPushDiagnosticsCount) {
          _deferred.complete(Unit)
        }
      }
    }
  }

  /**
   * May be null when no span is created; the evaluation support exposes it as its service
   * lifespan.
   */
  protected val myLifecycleSpan: Span?

  private val requestQueue: PrioritySuspendingTaskQueue

  /**
   * Built as an inner class so it reads this instance's fallback flag, server and request queue.
   */
  private val typeEvaluationSupport = BaseLspTypeScriptServiceEvaluationSupport(project)

  /**
   * The listener is registered with this service as its parent disposable. Each callback ignores
   * events from any server other than the one getServer returns.
   */
  init {
    // Creates the manager if it does not exist yet, so the listener is added in any startup order.
    val serverManager: LspServerManager? = LspServerManager.getInstance(project)
    // Without a manager no listener is added, so no entries are ever created and
    // awaitPendingDiagnostics returns at once.
    if (serverManager == null) {
      LOG.warn("LspServerManager is not available, pending diagnostics will not be tracked.")
    }
    serverManager?.addLspServerManagerListener(object : LspServerManagerListener {
      override fun fileOpened(lspServer: LspServer, file: VirtualFile) {
        if (lspServer != getServer()) return
        // computeIfAbsent reuses an existing entry, so a second change before diagnostics arrive
        // re-arms the same deferred that earlier waiters hold.
        pendingDiagnostics.computeIfAbsent(file) { PendingDiagnosticsInfo(expectedPushDiagnosticsCount) }.expectDiagnostics()
      }

      override fun fileEdited(lspServer: LspServer, file: VirtualFile) {
        if (lspServer != getServer()) return
        pendingDiagnostics.computeIfAbsent(file) { PendingDiagnosticsInfo(expectedPushDiagnosticsCount) }.expectDiagnostics()
      }

      override fun diagnosticsReceived(lspServer: LspServer, file: VirtualFile) {
        if (lspServer != getServer()) return
        // Pushes for a file without an entry are ignored. The two-argument remove deletes the
        // entry only if it still maps to this same info.
        pendingDiagnostics[file]?.let { info ->
          info.diagnosticsReceived()
          if (info.isCompleted) {
            pendingDiagnostics.remove(file, info)
          }
        }
      }
    }, this)

    this.myLifecycleSpan = createServerLifecycleSpanIfNeeded(this.javaClass, "LSP Server Lifecycle")

    // The queue comes from an application-level factory service and is cleared on restart.
    requestQueue = service<PrioritySuspendingTaskQueueFactory>().createQueue()
  }

  /**
   * The lazy delegate runs the first-start statistic once, on first access, and then yields a
   * no-op lambda. getServer calls it, so the statistic fires when a server is first found.
   */
  val lazyInit: () -> Unit by lazy {
    JSLanguageServiceUsagesCollector.triggerServiceFirstStart(project, this.javaClass)
    {}
  }

  /**
   * Passed to each annotation error created for this service; defaults to the service name.
   */
  open val prefix: String
    get() = name

  /**
   * Null when there is no server or its descriptor is not a JSFrameworkLspServerDescriptor.
   */
  val oomDetector: TypeScriptServiceOutOfMemoryDetector?
    get() = (getServer()?.descriptor as? JSFrameworkLspServerDescriptor)?.oomDetector

  override fun isTypeEvaluationEnabled(): Boolean = false
  /**
   * Handed to the evaluation support through getFallbackToBuiltInTypeEngine.
   */
  open val fallbackToBuiltInTypeEngine: Boolean
    get() = true

  override fun getTypeEvaluationSupport(): TypeScriptServiceEvaluationSupport = typeEvaluationSupport

  override fun getServiceVersion(): SemVer? = (getServer()?.descriptor as? JSFrameworkLspServerDescriptor)?.version

  /**
   * Uses only the first server registered for the provider; a server that is not an LspServerImpl
   * is treated as absent.
   */
  fun getServer(): LspServerImpl? =
    (LspServerManager.getInstance(project).getServersForProvider(providerClass).firstOrNull() as? LspServerImpl)?.also {
      lazyInit()
    }

  val isTargetRunInitialized: Boolean
    get() = getServer()?.descriptor?.let { if (it is JSNodeLspServerDescriptor) it.isTargetRunInitialized else true } ?: false

  override fun isDisabledByContext(context: VirtualFile): Boolean = false

  override fun isServiceCreated(): Boolean = getServer() != null

  final override fun restart() {
    if (LOG.isDebugEnabled) {
      // The Throwable is logged only for its stack trace, which shows who asked for the restart.
      LOG.debug("Restart language service ${this.name}.", Throwable())
    }
    // The server is restarted first, then listeners are notified, then caches are cleared so no
    // cached result from the old server survives.
    LspServerManager.getInstance(project).stopAndRestartIfNeeded(providerClass)
    TypeScriptMessageBus.get(project).changed()
    getTypeEvaluationSupport().dropCaches()
    requestQueue.dropCaches()
  }

  override fun openEditor(file: VirtualFile): Unit = Unit

  override fun closeLastEditor(file: VirtualFile): Unit = Unit

  override fun getCompletionMergeStrategy(
    parameters: CompletionParameters,
    file: PsiFile,
    context: PsiElement,
  ): TypeScriptService.CompletionMergeStrategy =
    TypeScriptLanguageServiceUtil.getCompletionMergeStrategy(parameters, file, context)

  override fun canHighlight(file: PsiFile): Boolean =
    TypeScriptAnnotatorCheckerProvider.getCheckerProvider(file) is TypeScriptLanguageServiceAnnotatorCheckerProvider

  override suspend fun getCompletionItemsSuspending(
    virtualFile: VirtualFile,
    document: Document,
    offset: Int,
    parameters: CompletionParameters
  ): List<TypeScriptService.CompletionEntry>? {
    // Returns null when no server runs, and null also when the request itself yields null.
    val server = getServer() ?: return null
    val completionCustomizer = server.descriptor.lspCustomization.completionCustomizer
    // The check is needed because each entry below is built with this customizer cast to
    // LspCompletionSupport.
    if (completionCustomizer !is BaseLspTypeScriptServiceCompletionSupport) {
      LOG.warn("Unsupported LspCompletionCustomizer instance. Make sure that your LspServerDescriptor uses BaseLspTypeScriptServiceCompletionSupport.")
      return null
    }

    // The request is started under the read lock, but the future is awaited outside it, so the
    // lock is not held while the server answers. A result with null items gives an empty list.
    return readAction {
      server.requestExecutor.getCompletionListAsync(virtualFile, offset, parameters.isAutoPopup)
    }.await()?.let { list ->
      list.items?.map { LspCompletionEntry(completionCustomizer as LspCompletionSupport, parameters, it) } ?: emptyList()
    }
  }

  override fun processCompletionEntries(document: Document, offset: Int, resultSet: CompletionResultSet, completionEntries: List<TypeScriptService.CompletionEntry>) {
    val server = getServer() ?: return

    // Each item's lookup element is wrapped by the TypeScript service decorator before it is added
    // to the result set.
    processCompletionItemsImpl(server, document, offset, resultSet, completionEntries) { completion ->
      decorateTypeScriptServiceLookupElement(completion.createLookupElement())
    }
  }

  protected open fun isServiceNavigationEnabled(): Boolean = false

  override fun getNavigationFor(document: Document, sourceElement: PsiElement, offsetInSourceElement: Int): Array<PsiElement> {
    // Disabled by default, so subclasses must opt in to server-driven navigation.
    if (!isServiceNavigationEnabled()) return PsiElement.EMPTY_ARRAY

    val server = getServer() ?: return PsiElement.EMPTY_ARRAY
    val virtualFile = FileDocumentManager.getInstance().getFile(document) ?: return PsiElement.EMPTY_ARRAY
    // The absolute offset is the element's start plus the offset inside it; for an element
    // starting at 120 with offset 3, the request asks about 123.
    val definitions = server.requestExecutor.getElementDefinitions(virtualFile, sourceElement.textRange.startOffset + offsetInSourceElement)

    // Links whose URI, file or document cannot be resolved are dropped by mapNotNull.
    val res = definitions.mapNotNull { locationLink ->
      server.descriptor.findFileByUri(locationLink.targetUri)?.let {
        PsiManager.getInstance(project).findFile(it)
      }?.let { targetPsiFile ->
        val targetDocument = PsiDocumentManager.getInstance(project).getDocument(targetPsiFile) ?: return@let null
        val offset = targetDocument.getOffsetInDocument(locationLink.targetSelectionRange.start)
        // Without a resolvable position the target file itself is returned. A definition landing
        // on the source element is dropped, so navigation never points back at itself.
        if (offset != null) {
          val element = targetPsiFile.findElementAt(offset)
          if (element != sourceElement) JSDocumentationUtils.getOriginalElementOrParentIfLeaf(element)
          else null
        }
        else targetPsiFile
      }
    }.toTypedArray()

    return res
  }

  override fun getSignatureHelp(file: PsiFile, offset: Int): Future<Stream<JSFunctionType>>? {
    // Signature help is not provided by this service.
    return null
  }

  @RequiresReadLock
  override fun getQuickInfoAt(usageElement: PsiElement, originalFile: VirtualFile): CompletableFuture<TypeScriptQuickInfoResponse> {
    val server = getServer() ?: return CompletableFuture.completedFuture(null)

    val adjusted = adjustIntoIdentifier(usageElement)
    val textRange = adjusted.textRange ?: return CompletableFuture.completedFuture(null)
    // Hover positions are host-file offsets, so an offset inside injected code is mapped back to
    // its host first.
    val fileOffset = InjectedLanguageManager.getInstance(project).injectedToHost(usageElement, textRange.startOffset)
    val response = server.requestExecutor.getHoverInformation(originalFile, fileOffset, getQuickInfoTimeout().toInt()) ?: return CompletableFuture.completedFuture(null)

    return CompletableFuture.completedFuture(createQuickInfoResponse(response.markupContent))
  }

  @RequiresReadLock
  protected open fun createQuickInfoResponse(markupContent: MarkupContent): TypeScriptQuickInfoResponse {
    val res = TypeScriptQuickInfoResponse()

    val data = createLspDocumentationData(markupContent)
    // Mismatches are only logged; the content is still split into a code block and a description.
    if (data.definitionLanguage != "typescript") {
      logger<TypeScriptQuickInfoResponse>().warn("Unexpected definition language: ${data.definitionLanguage}, treating as TypeScript")
    }
    if (data.descriptionMarkup != LspDocumentationData.DescriptionMarkup.MARKDOWN) {
      logger<TypeScriptQuickInfoResponse>().warn("Unexpected description markup: ${data.descriptionMarkup}, treating as Markdown")
    }
    res.displayString = data.definitionCodeBlock
    res.documentation = data.description

    return res
  }

  override suspend fun highlightSuspending(file: PsiFile): List<JSAnnotationError>? {
    // Returns null when saveChangedConfigs reports true, and no server request is made.
    if (TypeScriptLanguageServiceUtil.saveChangedConfigs(file))
      return null

    val server = getServer() ?: return null
    // Throws for a PsiFile without a backing virtual file.
    val virtualFile = file.virtualFile!!

    // wait until the server has pushed diagnostics for this file, or the default timeout expires
    awaitPendingDiagnostics(virtualFile)

    // The result of the wait is ignored, so after a timeout whatever diagnostics the server
    // currently holds are still returned.
    return server.getDiagnosticsAndQuickFixes(virtualFile)
      .map { createAnnotationError(it, virtualFile) }
  }

  /**
   * [timeoutMs] - How long should we wait for the service's diagnostics before timing out and returning null.
   * Consider changing the default value if your publishDiagnostics call has noticeable delay.
   */
  suspend fun awaitPendingDiagnostics(file: VirtualFile, timeoutMs: Long = 15_000): Unit? {
    // Returns Unit at once when nothing is pending, Unit once the pushes arrive, or null when the
    // timeout elapses first.
    val deferred = pendingDiagnostics[file]?.deferred ?: return Unit
    return withTimeoutOrNull(timeoutMs.milliseconds) {
      deferred.await()
    }
  }

  @Suppress("UNCHECKED_CAST")
  protected suspend fun <T> executeCustomTsCommandOnRequestQueue(
    command: TypeScriptServiceQueueCommand<out JSLanguageServiceObject, T>
  ): T {
    // Captures the caller's coroutine context so the queued request carries it. The unchecked cast
    // relies on the queue returning the command's own result type.
    val coroutineContext = coroutineContext
    return requestQueue.request(LspTypeScriptCompilerServiceCustomRequest(
      command, this, project, coroutineContext)
    ) as T
  }

  private suspend fun createAnnotationError(diagnostic: DiagnosticAndQuickFixes, file: VirtualFile): LspAnnotationError {
    // A new filter is created for each diagnostic, so an overriding factory is called once per
    // error.
    val filter = createAnnotationErrorFilter()
    return LspAnnotationError.create(
      project,
      diagnostic,
      file.canonicalPath,
      prefix,
      filter)
  }

  protected open fun createAnnotationErrorFilter(): LspAnnotationErrorFilter {
    return LspAnnotationErrorFilter(project)
  }

  @ApiStatus.Experimental
  @ApiStatus.Internal
  open suspend fun handleCustomTsServerCommand(commandName: String, args: JSLanguageServiceObject, requiresNewEval: Boolean): JsonElement? {
    return null
  }

  /**
   * Nothing to release here; the manager listener goes away through its parent disposable.
   */
  override fun dispose(): Unit = Unit

  private inner class BaseLspTypeScriptServiceEvaluationSupport(
    project: Project
  ) : TypeScriptServiceEvaluationSupportBase(project) {

    override val service: TypeScriptService
      get() = this@BaseLspTypeScriptService

    override val serviceLifespan: Span?
      get() = myLifecycleSpan

    override fun getFallbackToBuiltInTypeEngine(): Boolean = this@BaseLspTypeScriptService.fallbackToBuiltInTypeEngine

    /**
     * No-op, since document contents reach the server through the LSP connection rather than
     * through this hook.
     */
    override suspend fun commitDocuments(updateContext: TypeScriptServiceEvaluationSupport.UpdateContextInfo) = Unit

    override suspend fun <T> executeCommandOnRequestQueue(
      command: TypeScriptServiceQueueCommand<out JSLanguageServiceObject, T>
    ): T {
      return executeCustomTsCommandOnRequestQueue<T>(command)
    }

    override fun getFilePath(virtualFile: VirtualFile): CompletableFuture<String>? {
      // Prefers the descriptor's URI for the file and falls back to the normalized path. It
      // returns null only if both are null.
      return (getServer()?.descriptor?.getFileUri(virtualFile) ?: normalizedNameAndPath(virtualFile))?.let { CompletableFuture.completedFuture(it) }
    }

    override fun findLocalFileByPath(path: String): CompletableFuture<VirtualFile>? {
      // Uses the Node descriptor's async lookup when available. Otherwise it looks up the local
      // file system synchronously and returns null when the file is absent.
      return (getServer()?.descriptor as? JSNodeLspServerDescriptor)?.findLocalFileByPathAsync(path)
             ?: LocalFileSystem.getInstance().findFileByPath(path)?.let {
               return CompletableFuture.completedFuture(it)
             }
    }
  }

  companion object {
    private val LOG = logger<BaseLspTypeScriptService>()
  }
}

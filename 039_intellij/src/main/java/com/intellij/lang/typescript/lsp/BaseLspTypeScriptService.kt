/*
 * Adapts a language server, found through LspServerManager by provider class, to the IDE's
 * TypeScript service interface. Every feature starts from getServer, which takes the first server
 * for providerClass and fires lazyInit. The withServer helpers then return null, or a null-valued
 * or empty future, when no LspServerImpl is available. Completion, quick info and highlighting
 * call the server synchronously and wrap the results in already-completed futures. Element-type
 * lookups are the exception: they go through a prioritized suspending queue owned by this
 * instance.
 */
package com.intellij.lang.typescript.lsp

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.lang.javascript.ecmascript6.TypeScriptAnnotatorCheckerProvider
import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.javascript.psi.JSFunctionType
import com.intellij.lang.javascript.psi.resolve.JSEvaluationStatisticsCollector
import com.intellij.lang.javascript.service.JSLanguageServiceUsagesCollector
import com.intellij.lang.parameterInfo.CreateParameterInfoContext
import com.intellij.lang.typescript.compiler.IsFromDispatchThread
import com.intellij.lang.typescript.compiler.IsFromSemanticHighlighting
import com.intellij.lang.typescript.compiler.PrioritySuspendingTaskQueueFactory
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService
import com.intellij.lang.typescript.compiler.TypeScriptLanguageServiceAnnotatorCheckerProvider
import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil
import com.intellij.lang.typescript.compiler.languageService.TypeScriptMessageBus
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptGetElementTypeRequestArgs
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptQuickInfoResponse
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspServer
import com.intellij.platform.lsp.api.LspServerManager
import com.intellij.platform.lsp.api.LspServerState
import com.intellij.platform.lsp.api.LspServerSupportProvider
import com.intellij.platform.lsp.api.customization.LspCompletionSupport
import com.intellij.platform.lsp.impl.LspServerImpl
import com.intellij.platform.lsp.impl.completion.processCompletionItemsImpl
import com.intellij.platform.lsp.impl.documentation.LspDocumentationData
import com.intellij.platform.lsp.impl.documentation.createLspDocumentationData
import com.intellij.platform.lsp.impl.highlighting.DiagnosticAndQuickFixes
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiModificationTracker
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.text.SemVer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import java.util.stream.Stream
import kotlinx.coroutines.currentCoroutineContext
import org.eclipse.lsp4j.MarkupContent
import org.jetbrains.annotations.ApiStatus

abstract class BaseLspTypeScriptService(
    protected val project: Project,
    private val providerClass: Class<out LspServerSupportProvider>,
) : TypeScriptService, Disposable {

  /**
   * One completion-support object is shared by every LspCompletionEntry this service creates, both
   * on the first fetch and after resolve.
   */
  private val internalCompletionSupport = LspCompletionSupport()

  // Reports the first start of the service once, on first access to the server
  val lazyInit: () -> Unit by lazy {
    JSLanguageServiceUsagesCollector.triggerServiceFirstStart(project, this::class.java)
    // The lazy block runs once; later reads return this empty lambda, so getServer can call
    // lazyInit() on every access without reporting again.
    return@lazy {}
  }

  /**
   * Used only by getElementType; each request object is queued here and its JsonObject result
   * awaited.
   */
  private val requestQueue = service<PrioritySuspendingTaskQueueFactory>().createQueue<LspTypeScriptServerRequest, JsonObject?>()

  /**
   * Passed into each LspAnnotationError; it defaults to the service name unless a subclass
   * overrides it.
   */
  open val prefix: String get() = name

  /**
   * Returns null both when no server exists and when the server is not an LspServerImpl, so
   * callers never see a non-LspServerImpl server.
   */
  protected inline fun <T> withServer(action: (LspServerImpl) -> T): T? {
    val server = getServer()
    return (server as? LspServerImpl)?.let { action(it) }
  }

  /**
   * The action runs synchronously, so a non-null result is wrapped in an already-finished future;
   * a null result or a missing server yields null, letting callers choose a fallback with ?:.
   */
  private inline fun <T : Any> withServerAndCompletedFuture(action: (LspServerImpl) -> T?): CompletableFuture<T>? {
    val server = getServer()
    return (server as? LspServerImpl)?.let(action)?.let { value ->
      CompletableFuture.completedFuture(value)
    }
  }

  override fun getServiceVersion(): SemVer? {
    // A missing server makes descriptor null, and the safe cast then yields null, so the version
    // is null unless the descriptor is a JSFrameworkLspServerDescriptor.
    return getServer()?.descriptor.let { it as? JSFrameworkLspServerDescriptor }?.version
  }

  fun getServer(): LspServer? {
    // Only the first server for the provider is used; each call also triggers lazyInit, so even
    // status queries count as the first start.
    return LspServerManager.getInstance(project).getServersForProvider(providerClass).firstOrNull()?.apply { lazyInit() }
  }

  override fun isDisabledByContext(context: VirtualFile): Boolean = false

  override fun isServiceCreated(): Boolean {
    return getServer() != null
  }

  override fun showStatusBar(): Boolean {
    // With no server the state is null, which is not in the list, so the status bar is hidden.
    return getServer()?.state in listOf(LspServerState.Initializing, LspServerState.Running)
  }

  override fun getStatusText(): String? {
    val state = getServer()?.state ?: return null
    return when (state) {
      LspServerState.Initializing, LspServerState.Running -> "$name ${getServiceVersion()}"
      LspServerState.ShutdownNormally, LspServerState.ShutdownUnexpectedly -> "$name ⚠"
    }
  }

  override fun restart(recreateToolWindow: Boolean) {
    // After the manager restarts the provider's server, the message bus is notified so that
    // subscribers react to the change.
    LspServerManager.getInstance(project).stopAndRestartIfNeeded(providerClass)
    TypeScriptMessageBus.get(project).changed()
  }

  override fun openEditor(file: VirtualFile) {
  }

  override fun closeLastEditor(file: VirtualFile) {
  }

  override fun getCompletionMergeStrategy(
    parameters: CompletionParameters,
    file: PsiFile,
    context: PsiElement
  ): TypeScriptService.CompletionMergeStrategy {
    return TypeScriptLanguageServiceUtil.getCompletionMergeStrategy(parameters, file, context)
  }

  override fun canHighlight(file: PsiFile): Boolean {
    // Highlighting is allowed only when the file's checker provider is the language-service-based
    // one.
    return TypeScriptAnnotatorCheckerProvider.getCheckerProvider(file) is TypeScriptLanguageServiceAnnotatorCheckerProvider
  }

  override fun getCompletionItems(
    virtualFile: VirtualFile,
    document: Document,
    offset: Int,
    parameters: CompletionParameters
  ): Future<MutableList<TypeScriptService.CompletionEntry>>? {
    // Each LSP item is wrapped together with the completion parameters, which
    // getDetailedCompletionItems reuses when it rebuilds entries.
    return withServer { server ->
      server.requestExecutor.getCompletionItems(virtualFile, offset, parameters.isAutoPopup)
        .map { LspCompletionEntry(internalCompletionSupport, parameters, it) }
        .toMutableList<TypeScriptService.CompletionEntry>()
        .let { list -> CompletableFuture.completedFuture(list) }
    }
  }

  override fun getDetailedCompletionItems(
    virtualFile: VirtualFile,
    items: List<TypeScriptService.CompletionEntry>,
    document: Document,
    positionInFileOffset: Int
  ): Future<MutableList<TypeScriptService.CompletionEntry>>? {
    // The cast requires every entry to come from getCompletionItems. Items are resolved one by one
    // with blocking requests; a null resolve result keeps the unresolved item.
    return withServer { server ->
      items
        .map { it as LspCompletionEntry }
        .map { item ->
          val completionItem = server.sendRequestSync { it.textDocumentService.resolveCompletionItem(item.item) } ?: item.item
          LspCompletionEntry(internalCompletionSupport, item.parameters, completionItem)
        }
        .toMutableList<TypeScriptService.CompletionEntry>()
        .let { CompletableFuture.completedFuture(it) }
    }
  }

  override fun processCompletionEntries(
    document: Document,
    offset: Int,
    resultSet: CompletionResultSet,
    completionEntries: List<TypeScriptService.CompletionEntry>
  ) {
    // With no server this does nothing, so no entries are added to the result set.
    withServer { server ->
      processCompletionItemsImpl(
        server, document, offset, resultSet, completionEntries,
        LspCompletionSupport::processCompletionItem,
      )
    }
  }

  override fun getNavigationFor(document: Document, sourceElement: PsiElement): Array<PsiElement> {
    return emptyArray()
  }

  override fun getSignatureHelp(
    file: PsiFile,
    context: CreateParameterInfoContext
  ): Future<Stream<JSFunctionType>>? {
    return null
  }

  @RequiresReadLock
  override fun getQuickInfoAt(usageElement: PsiElement, originalFile: VirtualFile): CompletableFuture<TypeScriptQuickInfoResponse?> {
    return withServerAndCompletedFuture f@{ server ->
      val textRange = TypeScriptCompilerService.adjustIntoIdentifier(usageElement).textRange ?: return@f null
      val localOffset = textRange.startOffset
      // The identifier's start offset is local to a possibly injected fragment, so it is mapped to
      // the host file the server knows about.
      val hostOffset = InjectedLanguageManager.getInstance(server.project).injectedToHost(usageElement, localOffset)
      // The hover request gives up after the 500 timeout; a null answer also results in a null
      // quick-info future.
      val hoverInfo = server.requestExecutor.getHoverInformation(originalFile, hostOffset, timeout = 500) ?: return@f null
      createQuickInfoResponse(hoverInfo.markupContent)
    } ?: CompletableFuture.completedFuture(null)
  }

  @RequiresReadLock
  protected open fun createQuickInfoResponse(markupContent: MarkupContent): TypeScriptQuickInfoResponse =
    TypeScriptQuickInfoResponse().apply {
      val lspDocData = createLspDocumentationData(markupContent)
      // Unexpected languages or markups are only logged; the response is still filled as if they
      // were TypeScript and Markdown.
      if (lspDocData.definitionLanguage != "typescript") {
        thisLogger().warn("Unexpected definition language: ${lspDocData.definitionLanguage}, treating as TypeScript")
      }
      if (lspDocData.descriptionMarkup != LspDocumentationData.DescriptionMarkup.MARKDOWN) {
        thisLogger().warn("Unexpected description markup: ${lspDocData.descriptionMarkup}, treating as Markdown")
      }

      displayString = lspDocData.definitionCodeBlock
      documentation = lspDocData.description
    }

  override fun highlight(file: PsiFile): CompletableFuture<MutableList<JSAnnotationError>>? {
    // When saving changed configs reports true, this call returns null instead of highlighting.
    if (TypeScriptLanguageServiceUtil.saveChangedConfigs(file)) {
      return null
    }

    return withServerAndCompletedFuture f@{ server ->
      val file = file.virtualFile!!
      // Each diagnostic with its quick fixes becomes one annotation error, keeping the server's
      // order.
      server.getDiagnosticsAndQuickFixes(file).map { diagnosticAndQuickFixes ->
        createAnnotationError(diagnosticAndQuickFixes, file)
      }.let {
        return@f it.toMutableList<JSAnnotationError>()
      }
    } ?: return CompletableFuture.completedFuture(mutableListOf())
  }

  private fun createAnnotationError(diagnosticAndQuickFixes: DiagnosticAndQuickFixes, file: VirtualFile): LspAnnotationError {
    // The error is tagged with the file's canonical path and this service's prefix.
    return LspAnnotationError(project, diagnosticAndQuickFixes, file.canonicalPath, prefix)
  }

  override fun dispose() {
  }

  /**
   * The default returns null; subclasses may override it to supply a type.
   */
  @ApiStatus.Experimental
  @ApiStatus.Internal
  open suspend fun getIdeType(
    virtualFile: VirtualFile,
    args: TypeScriptGetElementTypeRequestArgs,
  ): JsonElement? =
    null

  override suspend fun getElementType(args: TypeScriptGetElementTypeRequestArgs, virtualFile: VirtualFile): JsonObject? {
    // Both flags are read from keys in the caller's coroutine context and stored in the request
    // with the current PSI modification count.
    val fromDispatchThread = currentCoroutineContext()[IsFromDispatchThread.Key] != null
    val fromSemanticHighlighting = currentCoroutineContext()[IsFromSemanticHighlighting.Key] != null
    val modCount = PsiModificationTracker.getInstance(project).modificationCount
    val task = LspTypeScriptServerRequest(virtualFile, args, this, fromDispatchThread, fromSemanticHighlighting, modCount)
    // Suspends until the queue produces a result for this task.
    val response = requestQueue.request(task)
    if (JSEvaluationStatisticsCollector.State.isEnabled()) {
      // Reports true when the task never ran, meaning the response came without executing it.
      service<JSEvaluationStatisticsCollector>().responseReady(!task.wasExecuted)
    }
    return response
  }
}

/*
 * Makes the first LSP server registered for a given support provider act as the IDE's
 * TypeScriptService. Every server-backed call goes through withServer, so when no LspServerImpl
 * exists, methods return null or a fallback value. Server requests run directly on the calling
 * thread, and their results are wrapped in futures that are already completed. Subclasses supply
 * serverVersion for the status text and createQuickInfoResponse to turn hover markup into quick
 * info. Diagnostics are labelled with prefix. Navigation, signature help, editor open/close and
 * dispose do nothing.
 */
package com.intellij.lang.typescript.lsp

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.javascript.psi.JSFunctionType
import com.intellij.lang.parameterInfo.CreateParameterInfoContext
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService
import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil
import com.intellij.lang.typescript.compiler.languageService.TypeScriptMessageBus
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptQuickInfoResponse
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspServer
import com.intellij.platform.lsp.api.LspServerManager
import com.intellij.platform.lsp.api.LspServerSupportProvider
import com.intellij.platform.lsp.impl.LspServerImpl
import com.intellij.platform.lsp.impl.highlighting.DiagnosticAndQuickFixes
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.text.SemVer
import org.eclipse.lsp4j.MarkupContent
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import java.util.stream.Stream

internal abstract class BaseLspTypeScriptService(
  protected val project: Project,
  private val providerClass: Class<out LspServerSupportProvider>,
) : TypeScriptService, Disposable {

  /**
   * Interpolated into the status text only while the server is running.
   */
  abstract val serverVersion: SemVer?

  // Runs the action only when the provider's first server is an LspServerImpl
  protected inline fun <T> withServer(action: LspServerImpl.() -> T): T? {
    return (getServer() as? LspServerImpl)?.run(action)
  }

  /**
   * Returns null rather than a future when no LspServerImpl exists, so callers can tell "no
   * server" apart from an empty result; highlight maps that null to an empty list.
   */
  protected inline fun <T> withServerAndCompletedFuture(action: LspServerImpl.() -> T): CompletableFuture<T>? {
    return withServer(action)?.let { CompletableFuture.completedFuture(it) }
  }

  /**
   * Only the first server is used if the provider has several, and the result is null when none
   * has been started.
   */
  protected fun getServer(): LspServer? {
    return LspServerManager.getInstance(project).getServersForProvider(providerClass).firstOrNull()
  }

  /**
   * Passed to every LspAnnotationError built by createAnnotationError; defaults to the service
   * name.
   */
  open val prefix: String
    get() = name

  override fun isDisabledByContext(context: VirtualFile): Boolean {
    return false
  }

  override fun isServiceCreated(): Boolean {
    // A malfunctioned server still counts as created; with no server the answer is false.
    return withServer { isRunning || isMalfunctioned } ?: false
  }

  override fun showStatusBar(): Boolean {
    return withServer { isRunning } ?: false
  }

  /**
   * Gives "<name> <version>" when running, "<name> ⚠" when malfunctioned, "..." otherwise, and
   * null when there is no LspServerImpl.
   */
  override fun getStatusText(): String? {
    return withServer {
      if (isRunning) {
        "$name ${serverVersion}"
      }
      else if (isMalfunctioned) {
        "$name ⚠"
      }
      else {
        "..."
      }
    }
  }

  /**
   * recreateToolWindow is ignored. After the provider's servers are stopped and restarted as
   * needed, a change is published on TypeScriptMessageBus so its listeners can refresh.
   */
  override fun restart(recreateToolWindow: Boolean) {
    LspServerManager.getInstance(project).stopAndRestartIfNeeded(providerClass)
    TypeScriptMessageBus.get(project).changed()
  }

  override fun openEditor(file: VirtualFile) {

  }

  override fun closeLastEditor(file: VirtualFile) {

  }

  override fun getCompletionMergeStrategy(parameters: CompletionParameters,
                                          file: PsiFile,
                                          context: PsiElement): TypeScriptService.CompletionMergeStrategy {
    return TypeScriptLanguageServiceUtil.getCompletionMergeStrategy(parameters, file, context)
  }

  override fun updateAndGetCompletionItems(virtualFile: VirtualFile,
                                           parameters: CompletionParameters,
  ): Future<List<CompletionEntry>>? {
    // Each raw LSP item is wrapped in LspCompletionEntry, which getDetailedCompletionItems depends
    // on.
    return withServerAndCompletedFuture<List<CompletionEntry>> {
      requestExecutor.getCompletionItems(virtualFile, parameters.offset, parameters.isAutoPopup).map { LspCompletionEntry(it) }
    }
  }

  override fun getDetailedCompletionItems(virtualFile: VirtualFile,
                                          items: List<CompletionEntry>,
                                          document: Document,
                                          positionInFileOffset: Int): Future<List<CompletionEntry>>? {
    return withServerAndCompletedFuture<List<CompletionEntry>> {
      // The cast only succeeds for entries produced by updateAndGetCompletionItems; any other
      // CompletionEntry type throws ClassCastException. Items are resolved one request at a time,
      // in order.
      items.map { LspCompletionEntry(requestExecutor.getResolvedCompletionItem((it as LspCompletionEntry).item)) }
    }
  }

  override fun getNavigationFor(document: Document, sourceElement: PsiElement): Array<PsiElement> {
    return emptyArray()
  }

  override fun getSignatureHelp(file: PsiFile,
                                context: CreateParameterInfoContext): Future<Stream<JSFunctionType>>? {
    return null
  }

  override fun getQuickInfoAt(usageElement: PsiElement,
                              originalFile: VirtualFile): CompletableFuture<TypeScriptQuickInfoResponse> {
    val quickInfoResponse = withServer {
      // Because withServer is inline, this return leaves getQuickInfoAt itself with a completed
      // null future. The file comes from usageElement, not from the originalFile parameter.
      val originalVirtualFile = usageElement.containingFile.virtualFile ?: return CompletableFuture.completedFuture(null)
      // The hover is requested at the start offset of the adjusted identifier, not at the raw
      // element.
      val adjustedElement = TypeScriptCompilerService.adjustIntoIdentifier(usageElement)
      val offset = adjustedElement.textRange.startOffset
      val hoverInformation = requestExecutor.getHoverInformation(originalVirtualFile, offset)
                             ?: return CompletableFuture.completedFuture(null)
      createQuickInfoResponse(hoverInformation)
    }
    return CompletableFuture.completedFuture(quickInfoResponse)
  }

  protected abstract fun createQuickInfoResponse(markupContent: MarkupContent): TypeScriptQuickInfoResponse


  override fun highlight(file: PsiFile): CompletableFuture<List<JSAnnotationError>>? {
    // When saveChangedConfigs reports true, the method returns null without querying the server.
    if (TypeScriptLanguageServiceUtil.saveChangedConfigs(file)) return null

    val highlights = withServerAndCompletedFuture<List<JSAnnotationError>> {
      val virtualFile = file.virtualFile
      getDiagnosticsAndQuickFixes(virtualFile).map {
        createAnnotationError(it, virtualFile)
      }
    }
    return highlights ?: CompletableFuture.completedFuture(emptyList())
  }

  private fun createAnnotationError(diagnosticAndQuickFixes: DiagnosticAndQuickFixes, virtualFile: VirtualFile): LspAnnotationError {
    return LspAnnotationError(project, diagnosticAndQuickFixes, virtualFile.canonicalPath, prefix)
  }

  override fun dispose() {

  }
}

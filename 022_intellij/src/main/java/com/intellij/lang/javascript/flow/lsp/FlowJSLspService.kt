/*
 * Bridges the IDE's Flow JavaScript features to a language server over LSP. The server is reached
 * through the protocol connector of the running executor, and definition, hover and completion
 * requests carry the file URL and a document position. Each request blocks for at most its own
 * timeout. Error highlights are not requested on demand: they come from highlightingCache, which
 * the language client fills, and opening or closing editors is forwarded to the server through
 * that cache. createLanguageServiceQueue builds the connector and executor and queues a task that
 * registers the editors already open.
 */
package com.intellij.lang.javascript.flow.lsp

import com.intellij.codeInsight.completion.CompletionInitializationContext
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.lang.javascript.flow.FlowJSServerService
import com.intellij.lang.javascript.flow.flowconfig.FlowJSConfig
import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.javascript.psi.JSElement
import com.intellij.lang.javascript.service.JSLanguageServiceExecutorImpl
import com.intellij.lang.javascript.service.JSLanguageServiceQueue
import com.intellij.lang.javascript.service.JSLanguageServiceUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.TextDocumentPositionParams
import org.eclipse.lsp4j.services.LanguageServer

class FlowJSLspService(config: FlowJSConfig, project: Project, consoleId: String) : FlowJSServerService(config, project, consoleId) {
  /**
   * Shared state: the language client writes highlights into this cache, and highlight and
   * getAllErrors read them back.
   */
  private val highlightingCache = FlowJSHighlightingCache(project, this)

  private val languageClient = FlowJSLanguageClient(highlightingCache)


  // null while the language service process is not running
  private val languageServer: LanguageServer?
    get() = (process as? JSLanguageServiceExecutorImpl)?.protocol?.let { it as FlowJSLanguageServerConnector }?.getServer()

  /**
   * Needs a running server, because the `!!` throws NullPointerException when languageServer is
   * null.
   */
  override fun openEditor(file: VirtualFile) {
    highlightingCache.openEditor(file, languageServer!!)
  }

  override fun closeLastEditor(file: VirtualFile) {
    highlightingCache.closeLastEditor(file, languageServer!!)
  }

  /**
   * Resolves only when the server answers with exactly one location before
   * DEFINITION_TIMEOUT_MILLIS. That location's URI becomes a local path, and the element at its
   * start line and character is looked up. No server, a timeout, zero or several locations, or a
   * file missing from LocalFileSystem all give null.
   */
  override fun getDefinitionOfElement(document: Document, element: PsiElement): PsiElement? {
    languageServer?.apply {
      val file = element.containingFile
      val positionParams = getPositionParams(file, document, element.textOffset)
      val definitionFuture = textDocumentService.definition(DefinitionParams(positionParams.textDocument, positionParams.position))
      // `.left` takes the list-of-Location branch of the Either, so a LocationLink answer gives
      // null here.
      val locations = JSLanguageServiceUtil.awaitFuture(definitionFuture, DEFINITION_TIMEOUT_MILLIS)?.left
      if (locations != null) {
        return when {
          locations.size == 1 -> {
            val location = locations[0]
            LocalFileSystem.getInstance().findFileByPath(VfsUtil.urlToPath(location.uri))?.let {
              getElementByPosition(it, location.range.start.line, location.range.start.character)
            }
          }
          else -> null
        }
      }
    }
    return null
  }

  /**
   * Module lookup reuses the definition request, so it has the same single-location rule and the
   * same null cases.
   */
  override fun findModuleOfElement(document: Document, element: PsiElement): PsiElement? =
    getDefinitionOfElement(document, element)

  /**
   * Sends a hover request at the element's text offset and only works when PsiDocumentManager has
   * a document for the file. From the list form of the contents, the first entry is returned: a
   * plain string as it is, otherwise the MarkedString's value. An empty list or MarkupContent
   * contents give null.
   */
  override fun getTypeOfElement(element: JSElement): String? {
    languageServer?.apply {
      val file = element.containingFile
      val document = PsiDocumentManager.getInstance(myProject).getDocument(file)
      document?.apply {
        val positionParams = getPositionParams(file, document, element.textOffset)
        val hoverFuture = textDocumentService.hover(HoverParams(positionParams.textDocument, positionParams.position))
        val hover = JSLanguageServiceUtil.awaitFuture(hoverFuture, TYPEOF_TIMEOUT_MILLIS)?.contents?.left
        if (hover != null) {
          return when {
            hover.isEmpty() -> null
            hover[0].left != null -> hover[0].left
            else -> hover[0].right.value
          }
        }
      }
    }
    return null
  }

  override fun beforeCompletion(context: CompletionInitializationContext) {
  }

  /**
   * Maps each completion label to its detail. If labels repeat, toMap keeps the last one, so items
   * ("foo", "number") and ("foo", "string") give {"foo" to "string"}.
   */
  override fun getCompletionOfElement(originalFile: PsiFile,
                                      document: Document,
                                      parameters: CompletionParameters,
                                      text: String): Map<String, String?> {
    languageServer?.apply {
      val positionParams = getPositionParams(originalFile, document, parameters.offset)
      val completionFuture = textDocumentService.completion(CompletionParams(positionParams.textDocument, positionParams.position))
      val completionResult = JSLanguageServiceUtil.awaitFuture(completionFuture, COMPLETION_TIMEOUT_MILLIS)
      val completionItems = when {
        // A timeout or a null answer gives no items.
        completionResult == null -> emptyList()
        completionResult.left != null -> completionResult.left
        completionResult.right != null -> completionResult.right.items
        else -> emptyList()
      }
      return completionItems.map { it.label to it.detail }.toMap()
    }

    return emptyMap()
  }

  /**
   * Identifies the document by its VirtualFile URL and turns the IDE offset into an LSP position
   * with getPositionByOffset.
   */
  private fun getPositionParams(originalFile: PsiFile,
                                document: Document,
                                offset: Int): TextDocumentPositionParams {
    return TextDocumentPositionParams(
      TextDocumentIdentifier(originalFile.virtualFile.url),
      getPositionByOffset(document, offset)
    )
  }

  override fun getAllErrors(): List<JSAnnotationError> = highlightingCache.getAllHighlights()

  /**
   * Coverage is not supported and is always empty.
   */
  override fun getCoverageOfFile(originalFile: PsiFile): List<JSAnnotationError> =  emptyList()

  /**
   * Returns the cached highlights at once as an already completed future. Reporting them is posted
   * to the application's event thread with invokeLater.
   */
  override fun highlight(file: PsiFile): Future<List<JSAnnotationError>>? {
    val errors = highlightingCache.getHighlights(file)
    ApplicationManager.getApplication().invokeLater {
      myReporter.logCurrentErrors(errors)
    }
    return CompletableFuture.completedFuture<List<JSAnnotationError>>(errors)
  }

  /**
   * The init task reads languageServer when the queue runs it, not when it is built, and skips
   * registration if no server is available by then.
   */
  override fun createLanguageServiceQueue(): JSLanguageServiceExecutorImpl {
    val serverConnector = FlowJSLanguageServerConnector(myProject, myConfig, languageClient)
    val queue = JSLanguageServiceExecutorImpl(myProject, serverConnector, myProcessConnector, myReporter)
    queue.submit("Initializing opened files", Callable<Any?> {
      val server = languageServer
      if (server != null) {
        FileEditorManager.getInstance(myProject).openFiles.forEach { highlightingCache.openEditor(it, server) }
      }
      null
    })
    return queue
  }

  /**
   * Receives the error lists from highlight and is handed to every executor created in
   * createLanguageServiceQueue.
   */
  private val myReporter: JSLanguageServiceQueue.ServiceInfoReporter = createDefaultReporter()
}

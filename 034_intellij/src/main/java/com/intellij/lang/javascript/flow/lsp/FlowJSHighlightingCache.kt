/*
 * Mirrors open Flow documents to a language server and stores the diagnostics it sends back for
 * highlighting. openEditor sends didOpen and attaches a document listener that forwards each edit
 * as didChange; closeLastEditor detaches that listener and sends didClose, with openedFiles
 * pairing each open with one close. publishDiagnostics replaces the stored errors for a URI and
 * schedules a daemon restart, after which getHighlights and getAllHighlights read the stored
 * lists. The collections are concurrent or synchronized so these calls can come from different
 * threads.
 */
package com.intellij.lang.javascript.flow.lsp

import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.javascript.service.JSLanguageServiceAnnotationResult
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer
import java.util.Collections
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap

class FlowJSHighlightingCache(internal val project: Project, parentDisposable: Disposable) : Disposable {
  /**
   * URLs for which didOpen has been sent and didClose has not; the return values of add and remove
   * gate those notifications.
   */
  private val openedFiles = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

  /**
   * Per-URL disposable owning that document's change listener, removed and disposed on close.
   */
  private val listenerDisposables = ConcurrentHashMap<String, Disposable>()

  // Keep in insertion order.
  private val lastErrors: MutableMap<String, List<JSAnnotationError>> =
    Collections.synchronizedMap(LinkedHashMap<String, List<JSAnnotationError>>())

  init {
    // Ties this cache's lifetime to the parent, so the child listener disposables are disposed
    // along with it.
    Disposer.register(parentDisposable, this)
  }

  fun openEditor(file: VirtualFile, languageServer: LanguageServer) {
    val document = FileDocumentManager.getInstance().getDocument(file)
    // A file without a document is skipped and not marked open; an already open URL makes add
    // return false, so a second editor on the same file sends no duplicate didOpen or listener.
    if (document != null && openedFiles.add(file.url)) {
      ApplicationManager.getApplication().runReadAction {
        // The document's modification stamp, converted to Int, serves as the initial LSP version,
        // and the full text is sent.
        languageServer.textDocumentService.didOpen(
          DidOpenTextDocumentParams(
            TextDocumentItem(
              file.url, "flow",
              document.modificationStamp.toInt(),
              document.text
            )
          )
        )
        // The listener's parent disposable is a child of this cache, so the listener goes away when
        // the last editor closes or the cache is disposed.
        val listenerDisposable = Disposer.newDisposable()
        Disposer.register(this@FlowJSHighlightingCache, listenerDisposable)
        listenerDisposables[file.url] = listenerDisposable
        document.addDocumentListener(object : DocumentListener {
          override fun beforeDocumentChange(event: DocumentEvent) {
            // Runs before the edit is applied, so the stamp and the offsets below still describe
            // the old text the server holds.
            val documentId = VersionedTextDocumentIdentifier(document.modificationStamp.toInt())
            documentId.uri = file.url
            // Replaced span in old-text coordinates: replacing 3 characters at offset 10 with "ab"
            // gives offsets 10 to 13, oldLength 3 and new text "ab".
            val range = Range(
              getPositionByOffset(document, event.offset),
              getPositionByOffset(document, event.offset + event.oldLength))
            val lspEvent = TextDocumentContentChangeEvent(range, event.oldLength, event.newFragment.toString())
            val didChangeTextDocumentParams = DidChangeTextDocumentParams(documentId, mutableListOf(lspEvent))
            languageServer.textDocumentService.didChange(didChangeTextDocumentParams)
          }
        }, listenerDisposable)
      }
    }
  }

  fun closeLastEditor(file: VirtualFile, languageServer: LanguageServer) {
    // Closing a URL that was never opened, or was already closed, sends nothing.
    if (openedFiles.remove(file.url)) {
      // Disposing the listener stops further didChange messages before the server is told the
      // document closed.
      listenerDisposables.remove(file.url)?.let { Disposer.dispose(it) }
      languageServer.textDocumentService.didClose(
        DidCloseTextDocumentParams(
          TextDocumentIdentifier(
            file.url
          )
        )
      )
    }
  }

  fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) {
    val filePath = VfsUtilCore.urlToPath(diagnostics.uri)
    // Each publish replaces the whole list for that URI, so an empty diagnostics list clears its
    // highlights; a republished URI keeps its original position in the insertion order.
    lastErrors[diagnostics.uri] = diagnostics.diagnostics.map { toJSAnnotationError(it, filePath) }
    // The restart runs on a pooled thread through PublishDiagnosticsTask, which takes a read
    // action there.
    ApplicationManager.getApplication().executeOnPooledThread(PublishDiagnosticsTask(this, filePath))
  }

  private fun toJSAnnotationError(diagnostic: Diagnostic, filePath: String): JSAnnotationError {
    // LSP severities are 1 error, 2 warning, 3 information, 4 hint; hints become "hide", and 1 or
    // any other value falls to "error".
    val category =
      when (diagnostic.severity.value) {
        2 -> "warning"
        3 -> "info"
        4 -> "hide"
        else -> "error"
      }
    return JSLanguageServiceAnnotationResult(
      diagnostic.message,
      null, filePath, category,
      diagnostic.range.start.line + 1,
      diagnostic.range.start.character + 1,
      diagnostic.range.end.line + 1,
      diagnostic.range.end.character + 1
    )
  }

  fun getHighlights(file: PsiFile): List<JSAnnotationError> {
    val virtualFile = file.virtualFile
    // Files with no diagnostics stored yet yield an empty list rather than null.
    return lastErrors[virtualFile.url].orEmpty()
  }

  fun getAllHighlights(): List<JSAnnotationError> {
    // Iterating a synchronizedMap view requires holding its lock; the result concatenates the
    // lists in URI insertion order.
    return synchronized(lastErrors) { lastErrors.values.flatten() }
  }

  /**
   * Nothing to release directly; the listener disposables registered under this cache are disposed
   * by Disposer.
   */
  override fun dispose() {}
}

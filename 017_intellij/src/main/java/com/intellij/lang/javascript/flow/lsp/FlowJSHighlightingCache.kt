/*
 * Mirrors open editors to a Flow language server over LSP and stores the diagnostics it publishes.
 * openEditor sends didOpen once per URL and attaches a listener that forwards each edit as an
 * incremental didChange. closeLastEditor removes that listener and sends didClose.
 * publishDiagnostics replaces the stored list for a URI, which getHighlights and getAllHighlights
 * read. Listeners are children of this cache's disposable, so disposing the parent also removes
 * any listeners still attached.
 */
package com.intellij.lang.javascript.flow.lsp

import com.intellij.lang.javascript.flow.lsp.getPositionByOffset
import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.javascript.service.JSLanguageServiceAnnotationResult
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class FlowJSHighlightingCache(parentDisposable: Disposable) : Disposable {

  /**
   * Keyed by file URL. The results of add and remove make repeated opens and closes no-ops.
   */
  private val openedFiles: MutableSet<String> = Collections.newSetFromMap<String>(ConcurrentHashMap())
  /**
   * Holds the last diagnostics for each URI. Entries are replaced but never removed in this class.
   */
  private val lastErrors = mutableMapOf<String, List<JSAnnotationError>>()
  /**
   * Maps each URL to the disposable that owns its document listener.
   */
  private val documentListeners = ConcurrentHashMap<String, Disposable>()


  init {
    Disposer.register(parentDisposable, this)
  }

  fun openEditor(file: VirtualFile, languageServer: LanguageServer) {
    // Files without a document are never reported as opened.
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return

    if (openedFiles.add(file.url)) {
      // The document text and stamp are read under a read action, so the didOpen snapshot is
      // consistent.
      ApplicationManager.getApplication().runReadAction {
        languageServer.textDocumentService.didOpen(DidOpenTextDocumentParams().also {
          // The version is the modification stamp cast to Int. didChange uses the same source, so
          // the versions match.
          it.textDocument = TextDocumentItem(file.url, "flow", document.modificationStamp.toInt(), document.text)
        })

        val listenerDisposable = Disposer.newDisposable()
        // Registering under this cache cleans up the listener even if closeLastEditor is never
        // called.
        Disposer.register(this, listenerDisposable)
        documentListeners[file.url] = listenerDisposable
        document.addDocumentListener(object : DocumentListener {
          // The range must be computed before the change, because afterwards the offsets would
          // refer to the new text. For example, deleting 3 characters at offset 10 gives the
          // old-text positions 10 to 13 with the new text "".
          private var changedRange: Range? = null

          override fun beforeDocumentChanged(event: DocumentEvent) {
            changedRange = Range(getPositionByOffset(document, event.offset),
                                 getPositionByOffset(document, event.offset + event.oldLength))
          }

          override fun documentChanged(event: DocumentEvent) {
            languageServer.textDocumentService.didChange(
              DidChangeTextDocumentParams().also {
                it.textDocument = VersionedTextDocumentIdentifier().also {
                  it.version = document.modificationStamp.toInt()
                  it.uri = file.url
                }
                it.contentChanges = mutableListOf(TextDocumentContentChangeEvent().also {
                  it.range = changedRange
                  it.text = event.newFragment.toString()
                  it.rangeLength = event.oldLength
                })
              }
            )
          }
        }, listenerDisposable)
      }
    }
  }

  /**
   * Disposing the listener before didClose stops any further didChange from being sent for this
   * URL.
   */
  fun closeLastEditor(file: VirtualFile, languageServer: LanguageServer) {
    if (openedFiles.remove(file.url)) {
      documentListeners.remove(file.url)?.let { Disposer.dispose(it) }
      languageServer.textDocumentService.didClose(DidCloseTextDocumentParams(TextDocumentIdentifier(file.url)))
    }
  }

  fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) {
    val uri = diagnostics.uri
    // Each publish replaces the whole list, so an empty publish clears that file's highlights.
    lastErrors[uri] =
      diagnostics.diagnostics.map { toJSAnnotationError(it, VfsUtilCore.urlToPath(diagnostics.uri)) }

  }

  private fun toJSAnnotationError(diagnostic: Diagnostic, filePath: String): JSAnnotationError {
    val message = diagnostic.message
    val type = diagnostic.severity.name
    val startLine = diagnostic.range.start.line + 1
    val startChar = diagnostic.range.start.character + 1
    val endLine = diagnostic.range.end.line + 1
    val endChar = diagnostic.range.end.character + 1
    return JSLanguageServiceAnnotationResult(message, null, filePath, type, startLine, startChar, endLine, endChar)
  }

  override fun dispose() {

  }

  fun getHighlights(file: PsiFile): List<JSAnnotationError> {
    val virtualFile = file.virtualFile
    // The lookup matches the file URL exactly against the URI the server published.
    return lastErrors[virtualFile.url] ?: emptyList()
  }

  fun getAllHighlights(): List<JSAnnotationError> {
    // Merges the stored diagnostics of every file into one list.
    return lastErrors.values.flatten()
  }
}

/*
 * Mirrors open editor documents into a Flow language server with LSP text-sync notifications.
 * openEditor sends didOpen and attaches a listener that sends didChange for each edit.
 * closeLastEditor detaches that listener and sends didClose, and fileSaved sends didSave.
 * openedFiles, keyed by file URI, is the shared state, and every read or write of it happens
 * inside a task submitted to the executor. When the executor is null, none of these methods sends
 * anything.
 */
package com.intellij.lang.javascript.flow.lsp

import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.service.JSLanguageServiceExecutorImpl
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorBundle
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

class FlowJSOpenedFilesTracker(parentDisposable: Disposable) : Disposable {
  /**
   * An entry means didOpen was sent and didClose has not been sent yet.
   */
  private val openedFiles: MutableMap<String, DocumentListener> = HashMap()

  init {
    Disposer.register(parentDisposable, this)
  }

  internal fun openEditor(file: VirtualFile, service: FlowJSLspService, executor: JSLanguageServiceExecutorImpl?) {
    val path = file.toURI()
    // The document is read under a read action, and a file without a document is skipped.
    val document = ApplicationManager.getApplication().runReadAction(Computable { FileDocumentManager.getInstance().getDocument(file) })
                   ?: return
    executor?.submit(EditorBundle.message("editor.open.file.progress", path)) {
      // The check runs inside the task, so repeated opens of one URI send only one didOpen.
      if (openedFiles.containsKey(path)) {
        // already opened
        return@submit
      }
      val documentListener: DocumentListener = object : DocumentListener {
        // The event arrives before the text changes, so the range is computed against the old
        // text. For example, replacing 3 characters at offset 10 sends the positions of offsets 10
        // and 13.
        override fun beforeDocumentChange(event: DocumentEvent) {
          val document = event.document
          // The version is the document's modification stamp truncated to Int, the same scheme
          // didOpen uses.
          val textDocumentIdentifier = VersionedTextDocumentIdentifier(path, document.modificationStamp.toInt())
          val textDocumentContentChangeEvent = TextDocumentContentChangeEvent(
            Range(
              getPositionByOffset(document, event.offset),
              getPositionByOffset(document, event.offset + event.oldLength)
            ),
            event.oldLength,
            event.newFragment.toString()
          )
          val didChangeParams = DidChangeTextDocumentParams(
            textDocumentIdentifier,
            mutableListOf<TextDocumentContentChangeEvent>(textDocumentContentChangeEvent)
          )
          // Each change is queued on the executor, followed by a save request to the service.
          executor.submit(JavaScriptBundle.message("progress.text.modifying", path)) {
            service.languageServer?.textDocumentService?.didChange(didChangeParams)
            service.requestSave()
          }
        }
      }
      openedFiles[path] = documentListener
      // The tracker is the listener's parent disposable, so disposing the tracker detaches any
      // listener still attached.
      document.addDocumentListener(documentListener, this)

      // didOpen carries the full current text with the language id "javascript".
      val textDocumentItem = TextDocumentItem(
        path,
        "javascript",
        document.modificationStamp.toInt(),
        document.text
      )
      service.languageServer?.textDocumentService?.didOpen(DidOpenTextDocumentParams(textDocumentItem))
    }
  }

  internal fun closeLastEditor(file: VirtualFile, languageServer: LanguageServer?, executor: JSLanguageServiceExecutorImpl?) {
    val document: Document = FileDocumentManager.getInstance().getDocument(file) ?: return
    executor?.submit(null) {
      val path = file.toURI()
      // remove returns null for a file never opened, so no unmatched didClose is sent.
      val listener: DocumentListener? = openedFiles.remove(path)
      if (listener != null) {
        document.removeDocumentListener(listener)
        languageServer?.textDocumentService?.didClose(DidCloseTextDocumentParams(TextDocumentIdentifier(path)))
      }
    }
  }

  internal fun fileSaved(file: VirtualFile, languageServer: LanguageServer?, executor: JSLanguageServiceExecutorImpl?) {
    executor?.submit(null) {
      val path = file.toURI()
      // didSave goes out only for files the server was told are open.
      if (openedFiles.containsKey(path)) {
        languageServer?.textDocumentService?.didSave(DidSaveTextDocumentParams(TextDocumentIdentifier(path)))
      }
    }
  }

  /**
   * Nothing to release here, because listeners were registered with this object as their parent
   * disposable.
   */
  override fun dispose() {}
}

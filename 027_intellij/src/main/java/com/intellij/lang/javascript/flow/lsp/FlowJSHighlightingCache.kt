/*
 * Tracks which files are open on the Flow language server and keeps the latest annotation results
 * for each file URI. openEditor and closeLastEditor share the openedFiles set so that each URI is
 * opened once and closed once. publishDiagnostics converts server diagnostics, stores them and
 * then starts a pooled-thread task. getHighlights and getAllHighlights read the stored results,
 * and concurrent collections let these calls come from different threads.
 */
package com.intellij.lang.javascript.flow.lsp

import com.intellij.lang.javascript.flow.FlowJSAnnotationBuilder
import com.intellij.lang.javascript.flow.flowconfig.FlowJSConfig
import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.javascript.service.JSLanguageServiceAnnotationResult
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class FlowJSHighlightingCache(
    val project: Project,
    private val config: FlowJSConfig,
    parentDisposable: Disposable
) : Disposable {
    private val openedFiles = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    private val lastErrors = ConcurrentHashMap<String, List<JSLanguageServiceAnnotationResult>>()

    init {
        // Registers with the parent so that this cache is disposed together with it.
        Disposer.register(parentDisposable, this)
    }

    fun openEditor(file: VirtualFile, languageService: FlowJSLspService) {
        val document = FileDocumentManager.getInstance().getDocument(file)
        val uri = file.toURI()
        // add returns false for a URI that is already open, so a second editor on the same file
        // starts no new task; a file with no document is neither opened nor recorded.
        if (document != null && openedFiles.add(uri)) {
            ApplicationManager.getApplication().runReadAction(OpenEditorTask(this, languageService, uri, document))
        }
    }

    fun closeLastEditor(file: VirtualFile, languageServer: LanguageServer) {
        val uri = file.toURI()
        // Only a URI recorded by openEditor sends didClose; repeated or unmatched closes do
        // nothing.
        if (openedFiles.remove(uri)) {
            languageServer.textDocumentService.didClose(DidCloseTextDocumentParams(TextDocumentIdentifier(uri)))
        }
    }

    fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) {
        val uri = diagnostics.uri
        val filePath = uri.toPath()
        // Replaces the earlier list for this URI rather than merging with it, and drops
        // diagnostics whose toAnnotationResult is null, so an empty publish clears the file's
        // highlights.
        lastErrors[uri] = diagnostics.diagnostics.mapNotNull {
            FlowJSAnnotationBuilder(
                filePath,
                config.configDirectory.path,
                false,
                LspErrorObject(filePath, it)
            ).toAnnotationResult()
        }
        // Submitted only after the new results are stored in lastErrors.
        ApplicationManager.getApplication().executeOnPooledThread(PublishDiagnosticsTask(this, filePath))
    }

    fun getHighlights(file: PsiFile): List<JSAnnotationError> {
        // A file that has never been diagnosed gets an empty list.
        return lastErrors[file.virtualFile.toURI()].orEmpty()
    }

    fun getAllHighlights(): List<JSAnnotationError> {
        return lastErrors.values.flatten()
    }

    override fun dispose() {
    }
}

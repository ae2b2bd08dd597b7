/*
 * Stores Flow language-server diagnostics per file and exposes them to IDE highlighting.
 * publishDiagnostics first stores the diagnostics through the base class's pushSemanticErrors. It
 * then restarts the daemon so that highlighting reads them back through getHighlights.
 * getPathAndErrors turns the params into a canonical path plus annotation errors. Paths are
 * canonicalized both when stored and when looked up, so the keys match.
 */
package com.intellij.lang.javascript.flow.lsp

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.lang.javascript.flow.flowconfig.FlowJSConfig
import com.intellij.lang.javascript.flow.FlowJSAnnotationBuilder
import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.javascript.service.JSLanguageServiceProjectErrors
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Pair
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import org.eclipse.lsp4j.PublishDiagnosticsParams

class FlowJSHighlightingCache(
  project: Project,
  private val myConfig: FlowJSConfig,
  parentDisposable: Disposable
) : JSLanguageServiceProjectErrors<PublishDiagnosticsParams>(project) {

  init {
    // Ties this cache's lifetime to the owner's disposal.
    Disposer.register(parentDisposable, this)
    // The project context is rooted at the canonicalized Flow config directory.
    setProjectContext(
      canonicalizePath(myConfig.configDirectory.path),
      emptyList()
    )
  }

  fun publishDiagnostics(diagnosticsParams: PublishDiagnosticsParams) {
    pushSemanticErrors(diagnosticsParams)
    val path = toPath(diagnosticsParams.uri)
    // The restart runs only after the errors are stored, so rerun highlighting sees them. It runs
    // on a pooled thread inside a read action, and a disposed project skips it.
    ApplicationManager.getApplication().executeOnPooledThread {
      ApplicationManager.getApplication().runReadAction {
        if (project.isDisposed) return@runReadAction

        val computedFile = LocalFileSystem.getInstance().findFileByPath(path)
        val psiFile = if (computedFile != null) PsiManager.getInstance(project).findFile(computedFile) else null
        // If the URI resolves to no virtual file or no PSI file, highlighting for the whole
        // project restarts instead.
        if (psiFile != null) DaemonCodeAnalyzer.getInstance(project).restart(psiFile)
        else DaemonCodeAnalyzer.getInstance(project).restart()
      }
    }
  }

  fun getHighlights(file: PsiFile): List<JSAnnotationError> {
    val canonicalizedPath = canonicalizePath(file.virtualFile.path)
    // A file with no stored semantic errors gets an empty list rather than null.
    return myErrors[Pair(canonicalizedPath, JSLanguageServiceProjectErrors.ServiceError.SEMANTICS)] ?: listOf()
  }

  override fun getPathAndErrors(params: PublishDiagnosticsParams): Pair<String, List<JSAnnotationError>> {
    val path = toPath(params.uri)
    // mapNotNull drops each diagnostic for which the builder returns no annotation.
    val result = params.diagnostics.mapNotNull {
      FlowJSAnnotationBuilder(path, myConfig.configDirectory.path, false,
                              LspErrorObject(path, it)).toAnnotationResult()
    }
    return Pair(
      canonicalizePath(path),
      result
    )
  }
}

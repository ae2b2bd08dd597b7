/*
 * Restarts code analysis after new diagnostics arrive: PublishDiagnosticsTask enters a read action
 * and delegates to DaemonRestartRunnable, which resolves the file path to a PSI file in the
 * cache's project.
 */
package com.intellij.lang.javascript.flow.lsp

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager

// Refreshes highlighting of the file the new diagnostics belong to.
internal class PublishDiagnosticsTask(val cache: FlowJSHighlightingCache, val filePath: String) : Runnable {
  override fun run() {
    // Looking up the PSI file needs read access, hence the read action.
    ApplicationManager.getApplication().runReadAction(DaemonRestartRunnable(this))
  }
}

private class DaemonRestartRunnable(private val owner: PublishDiagnosticsTask) : Runnable {
  override fun run() {
    val project = owner.cache.project
    val file = LocalFileSystem.getInstance().findFileByPath(owner.filePath)?.let { file -> PsiManager.getInstance(project).findFile(file) }
    // When the path no longer maps to a PSI file, the whole project is reanalysed instead of one
    // file.
    if (file != null) {
      DaemonCodeAnalyzer.getInstance(project).restart(file)
    }
    else {
      DaemonCodeAnalyzer.getInstance(project).restart()
    }
  }
}

/*
 * Runs as a highlighting pass that resolves JavaScript references through isPrefetchUseful and
 * prefetch, then runs the supplied action. It applies only when a registry flag is on and the file
 * is a JSFile or has a file type indexed as JavaScript.
 */
package com.intellij.lang.javascript.highlighting

import com.intellij.codeInsight.daemon.impl.HighlightVisitor
import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder
import com.intellij.lang.javascript.index.JavaScriptIndex
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.util.concurrent.CancellationException

internal class JSResolvePrefetch : HighlightVisitor {
  override fun suitableForFile(psiFile: PsiFile): Boolean {
    return Registry.`is`("javascript.semantic.highlighting.prefetch") &&
           (psiFile is JSFile || psiFile.fileType in JavaScriptIndex.getFileTypesToIndexJS())
  }

  // not used, it's just a visitor API stub
  override fun visit(element: PsiElement) {}

  /**
   * Cancellation is rethrown and skips the action. Any other error is logged, so action.run()
   * still executes and the pass returns true.
   */
  override fun analyze(psiFile: PsiFile, updateWholeFile: Boolean, holder: HighlightInfoHolder, action: Runnable): Boolean {
    try {
      if (isPrefetchUseful(psiFile, holder)) {
        prefetch(psiFile, holder)
      }
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Throwable) {
      LOG.error(e)
    }
    action.run()
    return true
  }

  /**
   * The class keeps no fields, so each clone is simply a new instance.
   */
  override fun clone(): HighlightVisitor {
    return JSResolvePrefetch()
  }
}

/*
 * Base highlight pass for JavaScript files. It builds one element visitor per owner, meaning the
 * nearest enclosing JS file or embedded content, and reuses it while visited elements share that
 * owner. analyze stores the holder and clears the cache around the run, so visit creates visitors
 * only during analyze. Subclasses supply the visitor itself.
 */
package com.intellij.lang.javascript.highlighting

import com.intellij.codeInsight.daemon.impl.HighlightVisitor
import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder
import com.intellij.lang.javascript.evaluation.JSTypeEvaluationLocationProvider
import com.intellij.lang.javascript.index.JavaScriptIndex
import com.intellij.lang.javascript.psi.JSElementVisitor
import com.intellij.lang.javascript.psi.JSEmbeddedContent
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil

abstract class JSHighlightVisitorBase() : HighlightVisitor {
  private var myCachedVisitor: JSElementVisitor? = null
  private var myOwnerForCachedVisitor: PsiElement? = null
  private var myHolder: HighlightInfoHolder? = null

  abstract fun createElementVisitor(owner: PsiElement, holder: HighlightInfoHolder): JSElementVisitor

  override fun suitableForFile(psiFile: PsiFile): Boolean {
    return psiFile is JSFile || psiFile.fileType in JavaScriptIndex.getFileTypesToIndexJS()
  }

  override fun visit(element: PsiElement) {
    val owner = PsiTreeUtil.getParentOfType(element, *OWNER_CLASSES)
    var visitor = myCachedVisitor
    val holder = myHolder

    // A new visitor is built only when the owner differs by identity. With no owner or no holder,
    // any previously cached visitor is reused.
    if (owner !== myOwnerForCachedVisitor && owner != null && holder != null) {
      visitor = createElementVisitor(owner, holder)
      myCachedVisitor = visitor
      myOwnerForCachedVisitor = owner
    }

    if (visitor != null) {
      element.accept(visitor)
    }
  }

  override fun analyze(psiFile: PsiFile, updateWholeFile: Boolean, holder: HighlightInfoHolder, action: Runnable): Boolean {
    myHolder = holder
    try {
      myOwnerForCachedVisitor = null
      myCachedVisitor = null

      // The action runs with psiFile as the type evaluation location.
      JSTypeEvaluationLocationProvider.withTypeEvaluationLocation(psiFile) { action.run() };
      return true
    } finally {
      myOwnerForCachedVisitor = null
      myHolder = null
      myCachedVisitor = null
    }
  }

  companion object {
    private val OWNER_CLASSES = arrayOf<Class<out PsiElement>>(JSFile::class.java, JSEmbeddedContent::class.java)
  }

}

/*
 * Semantic highlighting pass for JavaScript, enabled by a registry flag on top of the base class's
 * file check. Each element visitor pairs a highlighter chosen from the owner's language with a
 * reporter that writes into the holder. The companion picks that highlighter for an element or a
 * language.
 */
package com.intellij.lang.javascript.highlighting

import com.intellij.codeInsight.daemon.impl.HighlightVisitor
import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder
import com.intellij.lang.Language
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.JSLanguageDialect
import com.intellij.lang.javascript.JavascriptLanguage
import com.intellij.lang.javascript.psi.JSElementVisitor
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

class JSSemanticHighlightVisitor : JSHighlightVisitorBase() {
  override fun suitableForFile(psiFile: PsiFile): Boolean {
    return Registry.`is`("javascript.semantic.highlighting.as.visitor") && super.suitableForFile(psiFile)
  }

  override fun createElementVisitor(owner: PsiElement, holder: HighlightInfoHolder): JSElementVisitor {
    return JSSemanticHighlightingVisitor(getHighlighterForElement(owner), createHighlightReporter(holder))
  }

  override fun clone(): HighlightVisitor {
    return JSSemanticHighlightVisitor()
  }

  companion object {
    @JvmStatic
    fun getHighlighterForElement(element: PsiElement): JSHighlighter {
      val dialect = DialectDetector.languageOfElement(element)
      // A dialect gets the highlighter registered for it, cast to JSHighlighter. Anything else
      // falls back to a plain JSHighlighter built from JavaScript's option holder.
      return if (dialect is JSLanguageDialect) {
        SyntaxHighlighterFactory.getSyntaxHighlighter(dialect, null, null) as JSHighlighter
      }
      else {
        JSHighlighter(JavascriptLanguage.INSTANCE.optionHolder)
      }
    }

    @JvmStatic
    fun getHighlighterForLanguage(language: Language): JSHighlighter =
      if (language is JSLanguageDialect) {
        SyntaxHighlighterFactory.getSyntaxHighlighter(language, null, null) as JSHighlighter
      }
      else {
        JSHighlighter(JavascriptLanguage.INSTANCE.optionHolder)
      }

  }
}

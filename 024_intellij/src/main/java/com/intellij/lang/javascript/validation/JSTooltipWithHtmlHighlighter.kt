/*
 * Declares the HTML highlighting operations that tooltip messages use, with a static helper that
 * looks up the project's implementation.
 */
package com.intellij.lang.javascript.validation

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

import kotlin.jvm.JvmStatic

interface JSTooltipWithHtmlHighlighter {

  fun highlightTypeOrStmt(typePlainText: String): String

  fun highlightName(name: String, element: PsiElement): String

  fun applyAttributes(text: String, textAttributesKey: TextAttributesKey): String

  fun highlightWithLexer(text: String): String

  companion object {
    @JvmStatic
    fun highlightType(typeText: String?, project: Project): String? {
      return typeText?.let(project.service<JSTooltipWithHtmlHighlighter>()::highlightTypeOrStmt)
    }
  }
}

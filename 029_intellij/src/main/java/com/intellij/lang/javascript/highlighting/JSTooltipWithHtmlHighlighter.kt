/*
 * Static helpers in the companion look up the project's JSTooltipWithHtmlHighlighter service and
 * forward each call to the matching instance method. They also supply defaults for code-tag
 * wrapping, the wrap limit and the lexer language. The instance methods do the actual HTML
 * rendering, so the helpers keep no state of their own.
 */
package com.intellij.lang.javascript.highlighting

import com.intellij.lang.Language
import com.intellij.lang.javascript.dialects.JSLanguageLevel
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.PsiElement
import org.jetbrains.annotations.Nls

/**
 * Project service that renders JS code fragments, names and plain text as highlighted HTML for tooltips.
 */
interface JSTooltipWithHtmlHighlighter {
  /**
   * Each helper resolves the service on every call through project.service, so callers never hold
   * an instance themselves.
   */
  companion object {
    @JvmStatic
    @JvmOverloads
    fun highlightTypeOrStmt(
      project: Project,
      typeText: @Nls String,
      wrapWithCodeTag: Boolean = true,
      limit: Int = minCodeLengthToMultiline,
      allowSyntaxErrors: Boolean = false,
      createLinksContext: PsiElement? = null,
    ): @NlsSafe String =
      project.service<JSTooltipWithHtmlHighlighter>().highlightTypeOrStmt(typeText, wrapWithCodeTag, limit, allowSyntaxErrors, createLinksContext)

    /**
     * Always passes false for allowSyntaxErrors and null for the links context, since this
     * overload exposes neither option.
     */
    @JvmStatic
    @JvmOverloads
    suspend fun highlightTypeOrStmtSuspending(
      project: Project,
      typeText: @NlsSafe String,
      wrapWithCodeTag: Boolean = true,
      limit: Int = minCodeLengthToMultiline,
    ): String? =
      project.service<JSTooltipWithHtmlHighlighter>().highlightTypeOrStmtSuspending(typeText, wrapWithCodeTag, limit, false, null)

    /**
     * The project comes from the element, and the same element is passed on as the context for
     * rendering the name.
     */
    @JvmStatic
    @JvmOverloads
    fun highlightName(
      element: PsiElement,
      name: @NlsSafe String,
      wrapWithCodeTag: Boolean = true,
    ): String =
      element.project.service<JSTooltipWithHtmlHighlighter>().highlightName(name, element, wrapWithCodeTag)


    @JvmStatic
    @JvmOverloads
    fun applyAttributes(
      project: Project,
      text: @NlsSafe String,
      textAttributesKey: TextAttributesKey,
      wrapWithCodeTag: Boolean = true,
    ): String =
      project.service<JSTooltipWithHtmlHighlighter>().applyAttributes(text, textAttributesKey, wrapWithCodeTag)

    @JvmStatic
    @JvmOverloads
    fun highlightWithLexer(
      project: Project,
      text: String,
      language: Language = JSLanguageLevel.DEFAULT.dialect,
      wrapWithCodeTag: Boolean = true,
    ): @NlsSafe String =
      project.service<JSTooltipWithHtmlHighlighter>().highlightWithLexer(text, language, wrapWithCodeTag)

    /**
     * This is a getter, not a stored value, so the registry is re-read on each access and a
     * changed registry value applies to the next call that uses this default.
     */
    val minCodeLengthToMultiline: Int
      get() = Registry.get("ts.highlightCodeInErrorTooltips.minCodeLengthToMultiline").asInteger()
  }

  fun highlightTypeOrStmt(
    typePlainText: String,
    wrapWithCodeTag: Boolean,
    wrapLimit: Int,
    allowSyntaxErrors: Boolean,
    createLinksContext: PsiElement?,
  ): @NlsSafe String

  /**
   * Unlike the blocking variant, this one may return null, so callers must handle that case.
   */
  suspend fun highlightTypeOrStmtSuspending(
    typePlainText: String,
    wrapWithCodeTag: Boolean,
    wrapLimit: Int,
    allowSyntaxErrors: Boolean,
    createLinksContext: PsiElement?,
  ): @NlsSafe String?

  fun highlightName(name: String, element: PsiElement, wrapWithCodeTag: Boolean = true): String

  fun applyAttributes(text: @NlsSafe String, textAttributesKey: TextAttributesKey, wrapWithCodeTag: Boolean = true): String

  fun highlightWithLexer(text: String, language: Language = JSLanguageLevel.DEFAULT.dialect, wrapWithCodeTag: Boolean = true): @NlsSafe String

  fun wrapWithCodeTag(text: String, isBlock: Boolean): @NlsSafe String
}

/*
 * Adapts an LSP diagnostic and its quick fixes into a JSAnnotationRangeError. The constructor
 * trims the message and parses it with the TypeScript concatenated-message parser, using a default
 * service info. It then renders the result as an HTML tooltip. Both the tooltip and the
 * description carry an optional "source: " prefix. Positions come directly from the diagnostic
 * range and the category comes from the severity. The highlight type is derived from the
 * description, the numeric code and the category together.
 */
package com.intellij.lang.typescript.lsp

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.lang.javascript.integration.JSAnnotationRangeError
import com.intellij.lang.typescript.compiler.languageService.DiagnosticMessageWithConcatenatedItemsParser
import com.intellij.lang.typescript.compiler.languageService.LanguageServiceInfo
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceAnnotationResult
import com.intellij.lang.typescript.library.TypeScriptServiceDirectoryWatcher
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.text.StringUtil
import com.intellij.platform.lsp.impl.highlighting.DiagnosticAndQuickFixes
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.DiagnosticSeverity

/**
 * Struct to represent LSP-specific diagnostic item
 */
@Suppress("UnstableApiUsage")
open class LspAnnotationError(
  project: Project,
  diagnosticAndQuickFixes: DiagnosticAndQuickFixes,
  @NlsSafe private val path: String?,
  @NlsSafe private val source: String?,
) : JSAnnotationRangeError {
  private val diagnostic: Diagnostic = diagnosticAndQuickFixes.diagnostic
  val quickFixes: List<IntentionAction> = diagnosticAndQuickFixes.quickFixes

  /** HTML tooltip built from the parsed diagnostic message, prefixed with the source if any. */
  private val tooltip: @NlsSafe String?

  /** Trimmed diagnostic message, "error" when the message is missing. */
  private val simpleError: @NlsSafe String

  init {
    // Built from the project's default service path, a fixed version string and null.
    val defaultInfo = LanguageServiceInfo(TypeScriptServiceDirectoryWatcher.getService(project).defaultServicePath, "5.1.3", null)
    simpleError = StringUtil.notNullize(diagnostic.message, "error").trim()
    // Only integer codes (the right side of the Either) are used; string codes and missing codes
    // both become -1.
    val parsedItems = DiagnosticMessageWithConcatenatedItemsParser.parse(simpleError, diagnostic.code?.right ?: -1, project, defaultInfo)
    tooltip = DiagnosticMessageWithConcatenatedItemsParser.messageItemsToHtml(parsedItems, if (source != null) "$source: " else "", project)
  }

  override fun getDescription(): @NlsSafe String = if (source != null) "$source: $simpleError" else simpleError
  override fun getTooltipText(): @NlsSafe String? = tooltip

  /**
   * Receives the prefixed description: with source "ts" and message "x", it sees "ts: x".
   */
  override fun getHighlightType(): ProblemHighlightType? =
    TypeScriptLanguageServiceAnnotationResult.getHighlightingTypeByCode(description, diagnostic.code?.right ?: -1, category)

  /**
   * LSP positions are zero-based lines and character offsets, and they are passed through
   * unconverted.
   */
  override fun getLine(): Int = diagnostic.range.start.line
  override fun getColumn(): Int = diagnostic.range.start.character
  override fun getEndLine(): Int = diagnostic.range.end.line
  override fun getEndColumn(): Int = diagnostic.range.end.character
  override fun getAbsoluteFilePath(): String? = path

  /**
   * Hint maps to "suggestion", while Information and a missing severity both fall through to
   * "info".
   */
  override fun getCategory(): @NlsSafe String = when (diagnostic.severity) {
    DiagnosticSeverity.Error -> "error"
    DiagnosticSeverity.Warning -> "warning"
    DiagnosticSeverity.Hint -> "suggestion"
    else -> "info"
  }
}

package com.intellij.lsp.data

import com.intellij.lang.annotation.HighlightSeverity
import org.eclipse.lsp4j.CompletionItemKind
import org.eclipse.lsp4j.DiagnosticSeverity

/** The kind's name as the lookup shows it, e.g. "Method". */
fun CompletionItemKind.completionItemKind(): String = name

/** The annotation severity of an LSP diagnostic severity. */
fun DiagnosticSeverity.severity(): HighlightSeverity = when (this) {
  DiagnosticSeverity.Error -> HighlightSeverity.ERROR
  DiagnosticSeverity.Warning -> HighlightSeverity.WARNING
  DiagnosticSeverity.Information -> HighlightSeverity.WEAK_WARNING
  DiagnosticSeverity.Hint -> HighlightSeverity.INFORMATION
}

/*
 * Wraps an lsp4j diagnostic, exposing its range, message and converted severity, and hands back
 * the original.
 */
package com.intellij.lsp.data

import org.eclipse.lsp4j.Diagnostic

class LspDiagnostic(private val diagnostic: Diagnostic) {

  val range = LspRange(diagnostic.range)

  val message: String = diagnostic.message

  val severity = diagnostic.severity.severity()

  fun asEclipseLspDiagnostic() = diagnostic
}

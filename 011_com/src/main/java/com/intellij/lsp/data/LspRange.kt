/*
 * Wraps an lsp4j range, exposing only its start position plus the original range.
 */
package com.intellij.lsp.data

import org.eclipse.lsp4j.Range

class LspRange(private val range: Range) {

  val start = LspPosition(range.start)

  fun asEclipseLspRange(): Range = range
}

/*
 * Copies the line and character of an lsp4j position.
 */
package com.intellij.lsp.data

import org.eclipse.lsp4j.Position

class LspPosition(position: Position) {

  val line = position.line

  val character = position.character
}

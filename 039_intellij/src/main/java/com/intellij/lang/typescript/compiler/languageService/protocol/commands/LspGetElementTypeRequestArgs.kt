/*
 * Holds the file, range and return-type flag for an element-type request.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands

data class LspGetElementTypeRequestArgs(
  val file: String,
  val range: Range,
  val forceReturnType: Boolean
)

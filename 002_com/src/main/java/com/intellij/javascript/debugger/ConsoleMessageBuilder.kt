package com.intellij.javascript.debugger

import com.intellij.execution.ui.ConsoleViewContentType

/**
 * Prints a console message of the debugged program: its text, links to script positions and
 * browser URLs, and indented stack trace lines.
 */
interface ConsoleMessageBuilder {
  fun append(text: String)

  fun append(text: String, contentType: ConsoleViewContentType)

  fun appendError(text: String)

  fun newLine()

  fun indentIn()

  fun indentOut()

  fun printIndent()

  /** A link to a position of the script with the given id; line and column are 0-based. */
  fun printFileLink(scriptId: String, url: String, line: Int, column: Int, functionName: String?)

  /** A link to a position of the file at url; line and column are 0-based, -1 where unknown. */
  fun addFileLink(url: String, line: Int, column: Int, functionName: String?, isScript: Boolean)

  fun printBrowserLink(url: String)
}

package com.intellij.javascript.debugger

import com.intellij.execution.ui.ConsoleView

/**
 * A message of the debugged program, printed to the console through the builder.
 */
interface ConsoleMessage {
  fun print(consoleView: ConsoleView, printer: ConsoleMessageBuilder)
}

package com.intellij.javascript.nodejs.debug

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView

/**
 * A run state that shows the command line it started in its console, folded to one short line.
 */
interface NodeCommandLineOwner {
  fun foldCommandLine(consoleView: ConsoleView, processHandler: ProcessHandler)
}

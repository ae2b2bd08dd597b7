package com.jetbrains.debugger.wip

import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.javascript.debugger.ConsoleMessageBuilder
import org.jetbrains.wip.protocol.runtime.CallFrameValue

/**
 * The list must not be empty, because first() throws NoSuchElementException on an empty list.
 */
private fun printStackTrace(consoleView: ConsoleView,
                            printer: ConsoleMessageBuilder,
                            contentType: ConsoleViewContentType,
                            stackTrace: List<CallFrameValue>) {
  // An "undefined" URL on the first frame skips the whole trace.
  if ("undefined" == stackTrace.first().url()) {
    return
  }

  printer.indentIn()
  for (frame in stackTrace) {
    printer.printIndent()
    consoleView.print(if (frame.functionName().isNullOrEmpty()) "(anonymous function)" else frame.functionName(), contentType)
    consoleView.print("\t", contentType)
    printer.printFileLink(frame.scriptId(), frame.url(), frame.lineNumber - 1, frame.columnNumber, frame.functionName())
    printer.newLine()
  }
  printer.indentOut()
}

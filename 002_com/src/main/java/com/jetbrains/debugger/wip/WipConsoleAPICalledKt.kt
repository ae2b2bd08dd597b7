package com.jetbrains.debugger.wip

import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.javascript.debugger.ConsoleMessageBuilder
import org.jetbrains.wip.protocol.runtime.CallFrameValue

fun printStackTrace(consoleView: ConsoleView,
                    printer: ConsoleMessageBuilder,
                    contentType: ConsoleViewContentType,
                    stackTrace: List<CallFrameValue>?) {
  // A null or empty trace prints nothing.
  if (stackTrace == null) {
    return
  }
  else if (stackTrace.isNotEmpty() && "undefined" != stackTrace.first().url()) {
    printer.indentIn()
    // Each frame prints as one indented line: the function name, a tab, then a link to the script
    // position.
    for (frame in stackTrace) {
      printer.printIndent()
      consoleView.print(if (frame.functionName().isNullOrEmpty()) "(anonymous function)" else frame.functionName(), contentType)
      consoleView.print("\t", contentType)
      printer.printFileLink(frame.scriptId(), frame.url(), frame.lineNumber - 1, frame.columnNumber, frame.functionName())
      printer.newLine()
    }
    printer.indentOut()
  }
}

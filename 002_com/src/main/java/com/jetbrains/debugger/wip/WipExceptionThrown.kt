package com.jetbrains.debugger.wip

import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.javascript.debugger.ConsoleMessage
import com.intellij.javascript.debugger.ConsoleMessageBuilder
import org.jetbrains.wip.protocol.runtime.ExceptionThrownEventData

class WipExceptionThrown(val message: ExceptionThrownEventData) : ConsoleMessage {
  override fun print(consoleView: ConsoleView, printer: ConsoleMessageBuilder) {
    val details = message.exceptionDetails()

    printer.append(details.text(), ConsoleViewContentType.ERROR_OUTPUT)
    details.exception?.description?.let {
      // only the first line of the description
      val newLinePos = it.indexOf('\n')
      val errorText = if (newLinePos == -1) it else it.substring(0, newLinePos)
      printer.append(" $errorText", ConsoleViewContentType.ERROR_OUTPUT)
    }

    val stackTrace = details.stackTrace?.callFrames()
    // The link is added only when the details carry a URL and is labelled with the top frame's
    // function name.
    details.url?.let {
      printer.addFileLink(it, details.lineNumber, details.columnNumber, stackTrace?.firstOrNull()?.functionName(), true)
    }

    printer.newLine()

    // The trace goes on the lines after the message, and a missing trace prints nothing.
    printStackTrace(consoleView, printer, ConsoleViewContentType.ERROR_OUTPUT, stackTrace)
  }
}

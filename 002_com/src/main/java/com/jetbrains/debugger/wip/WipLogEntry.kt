package com.jetbrains.debugger.wip

import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.javascript.debugger.ConsoleMessage
import com.intellij.javascript.debugger.ConsoleMessageBuilder
import com.intellij.openapi.util.text.StringUtil
import org.jetbrains.wip.RequestInfo
import org.jetbrains.wip.protocol.log.LogEntryValue

class WipLogEntry(private val message: LogEntryValue, private val request: RequestInfo?) : ConsoleMessage {
  override fun print(consoleView: ConsoleView, printer: ConsoleMessageBuilder) {
    var url = message.url
    var line = message.lineNumber
    var stackTrace = message.stackTrace?.callFrames()
    // Network entries without request info print only their text and a link to message.url, which
    // must be non-null.
    val isFromNetwork = message.source() == LogEntryValue.Source.NETWORK
    if (isFromNetwork) {
      if (request == null) {
        printer.append(message.text())
        printer.addFileLink(message.url!!, -1, -1, null, false)
      }
      else {
        if (request.initiator != null) {
          // The initiator's stack replaces the entry's own, even when it is null.
          stackTrace = request.initiator!!.stack?.callFrames()
          // The position moves to the initiator only when it has a non-empty URL.
          if (!StringUtil.isEmpty(request.initiator!!.url)) {
            url = request.initiator!!.url
            line = request.initiator!!.lineNumber.toInt()
          }
        }

        if (message.level() == LogEntryValue.Level.ERROR) {
          printFailedNetworkRequestMessage(printer)
        }
        else {
          printer.append(message.text())
        }
      }
    }
    else {
      printer.append(message.text())
    }

    if (!isFromNetwork || request != null) {
      // The top stack frame is linked first. Otherwise the entry URL is linked at line minus one,
      // column 0. A URL that is empty or "undefined" gets no link.
      val callFrame = stackTrace?.firstOrNull()
      if (callFrame != null && !callFrame.url().isNullOrEmpty() && callFrame.url() != "undefined") {
        printer.addFileLink(callFrame.url(), callFrame.lineNumber, callFrame.columnNumber, callFrame.functionName(), !isFromNetwork)
      }
      else if (!url.isNullOrEmpty() && url != "undefined") {
        printer.addFileLink(url!!, line - 1, 0, null, !isFromNetwork)
      }
    }

    printer.newLine()

    // Network entries always get a trace. Other entries get one only at ERROR level, in error
    // colour.
    if (isFromNetwork || message.level() == LogEntryValue.Level.ERROR) {
      printStackTrace(consoleView,
                      printer,
                      if (message.level() == LogEntryValue.Level.ERROR) ConsoleViewContentType.ERROR_OUTPUT else ConsoleViewContentType.NORMAL_OUTPUT,
                      stackTrace)
    }
  }

  private fun printFailedNetworkRequestMessage(printer: ConsoleMessageBuilder) {
    // This is only called from the branch where request is non-null.
    val request = request!!
    printer.appendError(request.value.method())
    printer.appendError(" ")
    printer.printBrowserLink(request.value.url())
    printer.appendError(" ")
    // The output looks like "GET <link> 404 (Not Found)". A failed request shows its failure
    // description instead of the status.
    if (request.isFailed) {
      printer.appendError(request.failDescription!!)
    }
    else {
      printer.appendError(request.statusCode.toString())
      if (!StringUtil.isEmpty(request.statusText)) {
        printer.appendError(" (")
        printer.appendError(request.statusText!!)
        printer.appendError(")")
      }
    }
  }
}

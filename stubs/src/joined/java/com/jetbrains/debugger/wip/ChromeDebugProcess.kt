// Stand-in for the host: the JavaScript debugger's debug process for a browser page or a Node process over the WIP protocol.
package com.jetbrains.debugger.wip

import com.intellij.execution.ExecutionResult
import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.xdebugger.XDebugSession
import org.jetbrains.debugger.connection.VmConnection
import java.util.regex.Pattern

/** The postfix a member name may carry; the stand-in's pattern matches nothing. */
val HEX_POSTFIX_PATTERN: Pattern = Pattern.compile("(?!)")

open class ChromeDebugProcess(session: XDebugSession,
                              finder: DebuggableFileFinder,
                              connection: VmConnection<*>,
                              executionResult: ExecutionResult? = null) : JavaScriptDebugProcess<VmConnection<*>>() {
  var isElementsInspectorEnabled: Boolean = false
}

// Stand-in for the host: the debug process of a Node process over the V8 debugger protocol (no real connection here).
package com.jetbrains.nodeJs

import com.intellij.execution.ExecutionResult
import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.xdebugger.XDebugSession
import org.jetbrains.debugger.connection.RemoteVmConnection

class NodeJsDebugProcess(session: XDebugSession,
                         connection: RemoteVmConnection<*>,
                         finder: DebuggableFileFinder,
                         isBreakOnFirstLine: Boolean,
                         executionResult: ExecutionResult?) : JavaScriptDebugProcess<RemoteVmConnection<*>>()

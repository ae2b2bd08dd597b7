// Stand-in for the host: the debug process of a Node process over the WIP protocol (no real connection here).
package com.jetbrains.nodeJs

import com.intellij.execution.ExecutionResult
import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.debugger.wip.ChromeDebugProcess
import com.jetbrains.debugger.wip.WipRemoteVmConnection

class NodeChromeDebugProcess(isBreakOnFirstLine: Boolean,
                             session: XDebugSession,
                             finder: DebuggableFileFinder,
                             connection: WipRemoteVmConnection,
                             executionResult: ExecutionResult?) : ChromeDebugProcess(session, finder, connection, executionResult)

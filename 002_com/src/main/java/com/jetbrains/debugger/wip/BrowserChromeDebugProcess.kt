package com.jetbrains.debugger.wip

import com.intellij.execution.ExecutionResult
import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.javascript.debugger.JavaScriptDebuggerViewSupport
import com.intellij.javascript.debugger.USE_ANY_BREAKPOINT_REGISTRY_OPTION
import com.intellij.openapi.util.registry.Registry
import com.intellij.xdebugger.XDebugSession
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.VmConnection

/**
 * Any file can be shown in the elements inspector for this process.
 */
open class BrowserChromeDebugProcess : ChromeDebugProcess {
  constructor(session: XDebugSession,
              finder: DebuggableFileFinder,
              connection: VmConnection<*>,
              executionResult: ExecutionResult? = null) : super(session, finder, connection, executionResult) {
    isElementsInspectorEnabled = true
  }

  override fun beforeInitBreakpoints(vm: Vm) {
    // When the registry key is absent, this is treated as enabled.
    if (Registry.`is`(USE_ANY_BREAKPOINT_REGISTRY_OPTION, true)) {
      // Matches a bare file name ending in a dash, digits and ".js" in any case, e.g. "app-12.js"
      // or "main-3.JS", but not "dist/app-12.js".
      lineBreakpointManager.setAnyFirstLineBreakpoint(vm, "^[^/\\\\]+-\\d+\\.([jJ][sS])\$")
      lineBreakpointManager.setAnyFirstLineBreakpoint(vm, "\\.bundle\\.js\$")
    }
    // The patterns above are registered before the superclass's own breakpoint setup runs.
    super.beforeInitBreakpoints(vm)
  }

  override fun createDebuggerViewSupport(): JavaScriptDebuggerViewSupport {
    return BrowserJavaScriptDebuggerViewSupport(this)
  }

  override fun normalizeMemberNameIfNotProcessedByDebugAware(name: String): String {
    return HEX_POSTFIX_PATTERN.matcher(name).replaceAll("")
  }
}

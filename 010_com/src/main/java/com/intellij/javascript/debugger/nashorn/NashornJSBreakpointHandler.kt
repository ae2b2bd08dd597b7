/*
 * Turns a JavaScript XBreakpoint into a NashornLineBreakpoint for the Java debugger. When the
 * process holds a Nashorn source map handler, the breakpoint's source position is first mapped to
 * its generated position. Otherwise the breakpoint keeps its own position.
 */
package com.intellij.javascript.debugger.nashorn

import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.JavaBreakpointHandler
import com.intellij.debugger.ui.breakpoints.Breakpoint
import com.intellij.javascript.debugger.breakpoints.JavaScriptBreakpointType
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XBreakpointType

internal class NashornJSBreakpointHandler(process: DebugProcessImpl) : JavaBreakpointHandler(JavaScriptBreakpointType::class.java as Class<out XBreakpointType<XBreakpoint<XBreakpointProperties<*>>, XBreakpointProperties<*>>>, process) {
  override fun createJavaBreakpoint(xBreakpoint: XBreakpoint<out XBreakpointProperties<*>>): Breakpoint<*>? {
    // Reading value runs the lazy block stored by NashornJSBreakpointHandlerFactory the first time
    // it is read. A missing key and a block that failed both give null here.
    val sourceMapHandler = myProcess.getUserData<Lazy<NashornSourceMapHandler>?>(NASHORN_SOURCE_MAP_HANDLER_KEY)?.value
    val sourcePosition = xBreakpoint.sourcePosition
    val mappedSourcePosition = if (sourceMapHandler == null) null else sourceMapHandler.getGeneratedPosition(sourcePosition)
    val nashornBreakpoint = NashornLineBreakpoint(myProcess.project, xBreakpoint, mappedSourcePosition)
    return nashornBreakpoint.init() as Breakpoint<*>?
  }
}

/*
 * A Java line breakpoint for JavaScript code run by Nashorn. It has its own fresh Java line
 * properties and returns null for package and class name. It reports the source-map-mapped
 * position when one was passed in, and the inherited position otherwise.
 */
package com.intellij.javascript.debugger.nashorn

import com.intellij.debugger.SourcePosition
import com.intellij.debugger.ui.breakpoints.LineBreakpoint
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.breakpoints.XBreakpoint
import org.jetbrains.java.debugger.breakpoints.properties.JavaBreakpointProperties
import org.jetbrains.java.debugger.breakpoints.properties.JavaLineBreakpointProperties

class NashornLineBreakpoint(project: Project, xBreakpoint: XBreakpoint<*>,
                            val mappedSourcePosition: SourcePosition?) : LineBreakpoint<JavaBreakpointProperties<*>>(project, xBreakpoint) {
  override fun getProperties() = myProperties

  private val myProperties = JavaLineBreakpointProperties()

  override fun getPackageName() = null

  override fun getClassName() = null

  override fun getSourcePosition() = mappedSourcePosition ?: super.getSourcePosition()
}

/*
 * Keeps Nashorn out of breakpoint handling while still enabling debugger actions in JS files and
 * in any file type JavaScriptDebugAware accepts for breakpoints.
 */
package com.intellij.javascript.debugger.nashorn

import com.intellij.debugger.engine.JavaDebugAware
import com.intellij.openapi.fileTypes.StdFileTypes
import com.intellij.psi.PsiFile
import com.jetbrains.javascript.debugger.JavaScriptDebugAware

internal class NashornJavaDebugAware : JavaDebugAware() {
  override fun isBreakpointAware(psiFile: PsiFile) = false

  override fun isActionAware(psiFile: PsiFile) = psiFile.fileType === StdFileTypes.JS || JavaScriptDebugAware.isBreakpointAware(psiFile.fileType)
}

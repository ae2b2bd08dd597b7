/*
 * A suspend context for a JDI debug process whose only working part is its value manager. It
 * reports no exception data, no top frame and no breakpoints hit, and it cannot list frames.
 */
package com.jetbrains.debugger.jdi

import com.intellij.debugger.engine.DebugProcessImpl
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.Breakpoint
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.ExceptionData
import org.jetbrains.debugger.SuspendContextBase

class JdiSuspendContext(debugProcess: DebugProcessImpl, explicitPaused: Boolean) : SuspendContextBase<CallFrame>(explicitPaused) {
  override val valueManager = JdiValueManager(debugProcess)

  override fun getExceptionData(): ExceptionData? = null

  override fun getTopFrame(): CallFrame? = null

  /**
   * Callers asking for frames get a promise rejected with "Not supported", not an empty array.
   */
  override fun getFrames(): Promise<Array<CallFrame>> = Promises.rejectedPromise("Not supported")

  override fun getBreakpointsHit(): List<Breakpoint> = emptyList()
}

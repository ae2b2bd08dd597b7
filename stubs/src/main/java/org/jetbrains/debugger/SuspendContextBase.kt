// Stand-in for the host: the base of the state of a suspended script VM.
package org.jetbrains.debugger

import org.jetbrains.concurrency.Promise

abstract class SuspendContextBase<F : CallFrame>(val explicitPaused: Boolean) {
  abstract val valueManager: ValueManager

  abstract fun getExceptionData(): ExceptionData?

  abstract fun getTopFrame(): F?

  abstract fun getFrames(): Promise<Array<F>>

  abstract fun getBreakpointsHit(): List<Breakpoint>
}

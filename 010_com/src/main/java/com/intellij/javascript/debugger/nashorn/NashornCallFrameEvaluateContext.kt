/*
 * Evaluates a JavaScript expression in a suspended Nashorn stack frame. evaluate schedules a
 * command on the debugger's manager thread and returns a promise at once. The command builds an
 * evaluation context from the suspend context and calls doEvaluate. doEvaluate reads the frame's
 * :scope and :this slots, runs the expression through NashornDebuggerSupportWrapper and wraps the
 * result as a Value. Both an error and a cancelled command settle the promise with an error.
 */
package com.intellij.javascript.debugger.nashorn

import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.engine.evaluation.EvaluationContext
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.engine.events.DebuggerContextCommandImpl
import com.intellij.debugger.impl.PrioritizedTask
import com.intellij.debugger.jdi.StackFrameProxyImpl
import com.jetbrains.debugger.jdi.JdiValueManager
import com.sun.jdi.ObjectReference
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.EvaluateContextBase
import org.jetbrains.debugger.EvaluateResult
import org.jetbrains.debugger.values.Value

internal class NashornCallFrameEvaluateContext(private val frame: StackFrameProxyImpl, valueManager: JdiValueManager) : EvaluateContextBase<JdiValueManager>(valueManager) {
  override fun evaluate(expression: String, additionalContext: Map<String, Any>?, enableBreak: Boolean): Promise<EvaluateResult> {
    val promise = AsyncPromise<EvaluateResult>()
    val valueManager = valueManager
    // The frame is read only inside the scheduled command. The promise is settled from
    // threadAction or commandCancelled, not in this method.
    valueManager.managerThread.schedule(object : DebuggerContextCommandImpl(valueManager.debugProcess.debuggerContext) {
      override fun getPriority() = PrioritizedTask.Priority.NORMAL

      override fun threadAction(suspendContext: SuspendContextImpl) {
        try {
          // Any Throwable from doEvaluate goes to the promise instead of escaping the command,
          // including a ClassCastException when a slot is not an object reference.
          promise.setResult(EvaluateResult(doEvaluate(expression, frame, valueManager, EvaluationContextImpl(suspendContext, frame, null)), false))
        }
        catch (e: Throwable) {
          promise.setError(e)
        }
      }

      override fun commandCancelled() {
        promise.setError("Evaluation cancelled")
      }
    })
    return promise
  }
}

internal fun doEvaluate(expression: String, frame: StackFrameProxyImpl, valueManager: JdiValueManager, context: EvaluationContext): Value {
  val threadReference = frame.threadProxy().threadReference
  val debuggerSupport = NashornDebuggerSupportWrapper.get(threadReference, valueManager)
  // A null slot value passes through the nullable cast as null. Any value that is not an object
  // reference makes the cast throw.
  val valueDescriptor = debuggerSupport.evaluate(expression, frame.visibleValueByName(":scope") as ObjectReference?,
                                                 frame.visibleValueByName(":this") as ObjectReference?, context)
  // The debuggerSupport instance that ran the evaluation also builds the Value, from the values it
  // reads out of the returned descriptor.
  return NashornObject.createValue(threadReference, valueManager, debuggerSupport, debuggerSupport.getValues(valueDescriptor))
}

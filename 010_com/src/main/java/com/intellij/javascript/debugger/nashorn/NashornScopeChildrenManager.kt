/*
 * Loads the variables of a suspended Nashorn stack frame on the debugger manager thread and
 * delivers them through a promise. The frame's visible variables come first, skipping the internal
 * slots. If the frame has a :scope object, NashornObject.loadVariables then adds variables from
 * that scope to the same list, receiving the names collected so far. On success the cache stamp is
 * updated before the result is set. An error in the scope step, or a cancelled command, settles
 * the promise with an error instead.
 */
package com.intellij.javascript.debugger.nashorn

import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.engine.events.DebuggerContextCommandImpl
import com.intellij.debugger.jdi.StackFrameProxyImpl
import com.intellij.util.SmartList
import com.intellij.util.containers.SmartHashSet
import com.jetbrains.debugger.jdi.JdiValueManager
import com.sun.jdi.ObjectReference
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.VariableImpl
import org.jetbrains.debugger.VariablesHost

internal class NashornScopeChildrenManager(private val frame: StackFrameProxyImpl,
                                           private val valueLoader: JdiValueManager,
                                           valueManager: JdiValueManager) : VariablesHost<JdiValueManager>(valueManager) {
  override fun load(): Promise<MutableList<Variable>> {
    val promise = AsyncPromise<MutableList<Variable>>()
    valueManager.managerThread.schedule(object : DebuggerContextCommandImpl(valueManager.debugProcess.debuggerContext) {
      override fun threadAction(suspendContext: SuspendContextImpl) {
        val variables = SmartList<Variable>()
        val scopeValue = frame.visibleValueByName(":scope") as ObjectReference?
        val uniqueVariableNames = if (scopeValue == null) null else SmartHashSet<String>()
        for (variable in frame.visibleVariables()) {
          val name = variable.name()
          // names starting with ':' are Nashorn's internal slots
          if (name[0] != ':') {
            variables.add(VariableImpl(name, valueManager.createValue(frame.getValue(variable)), null))
            uniqueVariableNames?.add(name)
          }
        }
        if (scopeValue != null) {
          try {
            NashornObject.loadVariables(variables, scopeValue, frame.threadProxy().threadReference, valueManager, uniqueVariableNames)
          }
          catch (e: Throwable) {
            promise.setError(e)
            return
          }
        }
        // The early return on error skips this step, so the stamp advances only after a load that
        // succeeds.
        updateCacheStamp()
        promise.setResult(variables)
      }

      override fun commandCancelled() {
        promise.setError("Loading cancelled")
      }
    })
    return promise
  }
}

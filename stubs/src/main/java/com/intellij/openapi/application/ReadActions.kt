// Stand-in for the host: Kotlin helpers of the application.
package com.intellij.openapi.application

import com.intellij.openapi.util.Computable

fun <T> runReadAction(runnable: () -> T): T = ApplicationManager.getApplication().runReadAction(Computable(runnable))

fun <T> runReadActionBlocking(action: () -> T): T = runReadAction(action)

/** Runs the block on the event dispatch thread and waits for its result; on that thread it runs at once. */
fun <T> invokeAndWaitIfNeeded(modalityState: ModalityState? = null, runnable: () -> T): T {
  val application = ApplicationManager.getApplication()
  if (application.isDispatchThread) return runnable()
  var result: kotlin.Result<T>? = null
  application.invokeAndWait({ result = runCatching(runnable) }, modalityState ?: ModalityState.defaultModalityState())
  return result!!.getOrThrow()
}

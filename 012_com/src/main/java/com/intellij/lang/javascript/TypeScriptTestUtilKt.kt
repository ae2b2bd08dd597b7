/*
 * Test helpers for a TypeScript language service. One builds a reporter that stores the reported
 * errors in a Ref, leaving out suggestions. The other two flush the service's queues and then
 * wait, within a time limit, for it to answer a status command. One of these suspends; the other
 * blocks the caller and runs pending UI events before and after.
 */
package com.intellij.lang.javascript

import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.javascript.service.JSLanguageServiceInfoReporter
import com.intellij.lang.javascript.service.JSLanguageServiceUtil
import com.intellij.lang.typescript.compiler.languageService.TypeScriptServerServiceImpl
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.StatusCommand
import com.intellij.openapi.util.Ref
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.common.timeoutRunBlocking
import com.intellij.util.ui.UIUtil
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

fun createReporter(ref: Ref<MutableList<JSAnnotationError>>): JSLanguageServiceInfoReporter {
  return object : JSLanguageServiceInfoReporter {
    override fun getPresentableServiceName(): String = "TypeScript"
    override fun startingError(errorText: String) {}
    override fun setProcess(text: String?) {}
    override fun logCurrentErrors(virtualFile: VirtualFile?, results: List<JSAnnotationError>) {
      // Each call replaces the Ref's list instead of adding to it, so only the latest report is
      // kept; errors whose category is exactly "suggestion" are dropped.
      ref.set(results.filter { "suggestion" != it.category }.toMutableList())
    }
  }
}

suspend fun waitEmptyServiceQueueSuspending(
  service: TypeScriptServerServiceImpl,
  timeout: Duration = JSLanguageServiceUtil.getModerateTimeout().toDuration(DurationUnit.MILLISECONDS),
) {
  withTimeout(timeout) {
    withContext(Dispatchers.Default) {
      service.flushQueues()

      // Other cancellations are swallowed so the wait ends normally, but a timeout is rethrown so
      // withTimeout fails the caller.
      try {
        service.sendCommand(StatusCommand())
      }
      catch (e: CancellationException) {
        if (e is TimeoutCancellationException) throw e
      }
    }
  }
}

fun waitEmptyServiceQueueForService(
  service: TypeScriptServerServiceImpl,
  timeout: Duration = JSLanguageServiceUtil.getModerateTimeout().toDuration(DurationUnit.MILLISECONDS),
) {
  try {
    // Runs queued UI invocation events first, so work posted to the event queue is done before the
    // wait starts.
    UIUtil.dispatchAllInvocationEvents()
    timeoutRunBlocking(timeout) {
      withContext(Dispatchers.Default) {
        service.flushQueues()
        service.sendCommand(StatusCommand())
      }
    }
    UIUtil.dispatchAllInvocationEvents()
  }
  catch (e: Exception) {
    // Any failure, including a timeout, is rethrown unchecked with the same message and the
    // original as its cause.
    throw RuntimeException(e.message, e)
  }
}

/*
 * Helpers for tests that use a TypeScript language service. One builds a reporter that keeps the
 * latest non-suggestion errors in a Ref. Two others wait until the project has no pending
 * editor-listener events, then flush the service queues and send a StatusCommand on
 * Dispatchers.Default. The suspending variant polls inside one coroutine timeout, while the
 * blocking variant polls against a nanoTime deadline and pumps UI invocation events.
 */
package com.intellij.lang.javascript

import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.javascript.service.JSLanguageServiceInfoReporter
import com.intellij.lang.javascript.service.JSLanguageServiceUtil
import com.intellij.lang.javascript.service.ide.JSLanguageServiceEditorListenerBase
import com.intellij.lang.typescript.compiler.languageService.TypeScriptServerServiceImpl
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.StatusCommand
import com.intellij.openapi.util.Ref
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.common.timeoutRunBlocking
import com.intellij.util.ui.UIUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import java.util.concurrent.TimeoutException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

fun createReporter(ref: Ref<List<JSAnnotationError>>): JSLanguageServiceInfoReporter = object : JSLanguageServiceInfoReporter {
  override fun getPresentableServiceName(): String = "TypeScript"

  override fun logCurrentErrors(virtualFile: VirtualFile?, results: MutableList<out JSAnnotationError>) {
    // Each call replaces the Ref's value instead of adding to it, and drops errors whose category
    // is "suggestion".
    ref.set(results.filter { "suggestion" != it.category })
  }
}

suspend fun waitEmptyServiceQueueSuspending(
  service: TypeScriptServerServiceImpl,
  timeout: Duration = JSLanguageServiceUtil.getModerateTimeout().toDuration(DurationUnit.MILLISECONDS),
) {
  // A single timeout covers both the polling and the flush, so time spent waiting for editor
  // events reduces what is left for flushing.
  withTimeout(timeout) {
    while (JSLanguageServiceEditorListenerBase.hasPendingEvents(service.project)) {
      delay(10.toDuration(DurationUnit.MILLISECONDS))
    }
    withContext(Dispatchers.Default) {
      service.flushQueues()
      service.sendCommand(StatusCommand())
    }
  }
}

fun waitEmptyServiceQueueForService(
  service: TypeScriptServerServiceImpl,
  timeout: Duration = JSLanguageServiceUtil.getModerateTimeout().toDuration(DurationUnit.MILLISECONDS),
) {
  try {
    // The polling loop and timeoutRunBlocking below each get the full timeout, so the total wait
    // can come close to twice its value.
    val deadlineNanos = System.nanoTime() + timeout.inWholeNanoseconds
    while (JSLanguageServiceEditorListenerBase.hasPendingEvents(service.project)) {
      if (System.nanoTime() > deadlineNanos) {
        throw TimeoutException("The editor listener did not process the editor events in $timeout")
      }
      // Dispatches queued invocation events between checks so that work posted to the UI queue can
      // run while this loop waits.
      UIUtil.dispatchAllInvocationEvents()
      Thread.sleep(10)
    }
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
    // Every exception, including the TimeoutException above, is rethrown as an unchecked
    // RuntimeException that keeps the same message and cause.
    throw RuntimeException(e.message, e)
  }
}

/*
 * JUnit 5 counterpart of TrackFailedTestRule. It intercepts plain, template and dynamic test
 * invocations, finds a name for each, and runs the invocation through a single
 * TrackFailedTestTracker built from the given statuses. The tracker gets a factory that turns a
 * method name into a TestAbortedException, which JUnit 5 reports as an aborted test rather than a
 * failure.
 */
package com.intellij.lang.javascript

import com.intellij.lang.javascript.TrackFailedTestRule.Status
import org.junit.jupiter.api.extension.DynamicTestInvocationContext
import org.junit.jupiter.api.extension.ExtensionContext
import org.junit.jupiter.api.extension.InvocationInterceptor
import org.junit.jupiter.api.extension.ReflectiveInvocationContext
import org.opentest4j.TestAbortedException
import java.lang.reflect.Method

class TrackFailedTestExtension(vararg statuses: Status) : InvocationInterceptor {

  /**
   * Each plain name becomes a Status with both passing flags false.
   */
  constructor(vararg failures: String)
    : this(*failures.map(::Status).toTypedArray())

  private val tracker = TrackFailedTestTracker(statuses) { abortedException(it) }

  override fun interceptTestMethod(invocation: InvocationInterceptor.Invocation<Void>,
                                   invocationContext: ReflectiveInvocationContext<Method>,
                                   extensionContext: ExtensionContext) {
    val name = invocationContext.getExecutable().getName()
    track(invocation, name)
  }
  

  override fun interceptTestTemplateMethod(invocation: InvocationInterceptor.Invocation<Void>,
                                           invocationContext: ReflectiveInvocationContext<Method>,
                                           extensionContext: ExtensionContext) {
    // Template methods pass the reflective method name, so every invocation of one template shares
    // that name.
    val name = invocationContext.getExecutable().getName()
    track(invocation, name)
  }

  override fun interceptDynamicTest(invocation: InvocationInterceptor.Invocation<Void>,
                                    invocationContext: DynamicTestInvocationContext,
                                    extensionContext: ExtensionContext) {
    // Dynamic tests have no reflective method, so the display name is what the tracker receives.
    val name = extensionContext.displayName
    track(invocation, name)
  }

  private fun track(invocation: InvocationInterceptor.Invocation<Void>, methodName: String) {
    return tracker.track(methodName) { invocation.proceed() }
  }

  companion object {

    private fun abortedException(methodName: String): RuntimeException {
      return TestAbortedException("Test continues to fail, ignore it. $methodName")
    }
  }
}

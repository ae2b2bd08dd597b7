/*
 * Runs a test and checks it against a set of recorded statuses, so that a test whose status
 * reports isPassing() as false must keep failing. If such a test throws an AssertionError,
 * directly or somewhere in its cause chain, the exception from testContinuesToFail is thrown in
 * its place with an empty stack trace. If it passes instead, Assert.fail reports the pass.
 */
package com.intellij.lang.javascript

import org.junit.Assert

/**
 * Track test failures. An assertion error is thrown if a failing test passes.
 */
internal class TrackFailedTestTracker(
  statuses: Array<out TrackFailedTestRule.Status>,
  private val testContinuesToFail: (methodName: String) -> RuntimeException,
) {

  /**
   * Groups statuses by method name and asserts that each group has exactly one entry, so duplicate
   * statuses fail when the tracker is built.
   */
  private val statuses: Map<String, TrackFailedTestRule.Status> = statuses.groupBy { it.methodName }
    .mapValues { (methodName, values) ->
      Assert.assertEquals("Duplicate Status for test: $methodName", 1, values.size)
      values.first()
    }

  fun <T> track(methodName: String, runTest: () -> T): T {
    val failingStatus = statuses[methodName]
    val testFails = failingStatus?.isPassing() == false
    val result = try {
      runTest()
    }
    catch (e: Throwable) {
      // Walks the cause chain so that an AssertionError wrapped in another exception still counts;
      // any other error is rethrown unchanged.
      var cause: Throwable? = e
      while (cause != null) {
        if (cause is AssertionError) break
        cause = cause.cause
      }
      if (cause != null) { //assertion error occurred
        if (testFails) {
          throw testContinuesToFailWithoutStackTrace(methodName)
        }
      }
      throw e
    }
    if (testFails) {
      Assert.fail("Test was failing but now passed successfully. $methodName")
    }
    return result
  }

  private fun testContinuesToFailWithoutStackTrace(methodName: String): RuntimeException {
    val testContinuesToFail = this.testContinuesToFail(methodName)
    testContinuesToFail.stackTrace = emptyArray()
    return testContinuesToFail
  }
}

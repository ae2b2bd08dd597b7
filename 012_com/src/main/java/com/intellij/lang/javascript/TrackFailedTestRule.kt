/*
 * JUnit 4 rule that wraps each test statement and hands it, named by description.methodName, to a
 * TrackFailedTestTracker built from the listed statuses. Its abort factory returns
 * AssumptionViolatedException, which JUnit 4 reports as a skipped test. Status records whether a
 * named test is expected to pass, separately for default settings and for
 * TypeScript-service-powered types. isPassing chooses between the two by reading the registry.
 */
package com.intellij.lang.javascript

import com.intellij.openapi.util.registry.Registry
import org.junit.AssumptionViolatedException
import org.junit.Assert
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

class TrackFailedTestRule(vararg statuses: Status) : TestRule {

  constructor(vararg failures: String)
    : this(*failures.map(::Status).toTypedArray())

  private val tracker = TrackFailedTestTracker(statuses) { abortedException(it) }

  override fun apply(base: Statement, description: Description): Statement {
    // A new Statement is built for each test; evaluating it runs base.evaluate inside the tracker.
    return object : Statement() {
      override fun evaluate() {
        tracker.track(description.methodName) { base.evaluate() }
      }
    }
  }

  companion object {

    private fun abortedException(methodName: String): RuntimeException {
      return AssumptionViolatedException("Test continues to fail, ignore it. $methodName")
    }
  }

  /**
   * The constructor is private, so the flags can only be set through the option-object overloads.
   * Only the overloads taking Passes and FailsWithFullServiceTypes set a flag to true, and that
   * flag is isPassingDefault.
   */
  class Status private constructor(
    val methodName: String,
    private val isPassingDefault: Boolean,
    private val isPassingWithFullServiceTypes: Boolean
  ) {
    constructor(methodName: String) :
      this(methodName, isPassingDefault = false, isPassingWithFullServiceTypes = false)
    /**
     * WorksInVsCode and DoesNotWorkInVsCode change no flag here; the result matches the plain-name
     * constructor.
     */
    constructor(methodName: String, o1: WorksInVsCode) :
      this(methodName, isPassingDefault = false, isPassingWithFullServiceTypes = false)
    constructor(methodName: String, o1: DoesNotWorkInVsCode) :
      this(methodName, isPassingDefault = false, isPassingWithFullServiceTypes = false)
    constructor(methodName: String, o1: Passes, o2: FailsWithFullServiceTypes) :
      this(methodName, isPassingDefault = true, isPassingWithFullServiceTypes = false)
    constructor(methodName: String, o1: Passes, o2: FailsWithFullServiceTypes, o3: WorksInVsCode) :
      this(methodName, o1, o2)
    constructor(methodName: String, o1: Passes, o2: FailsWithFullServiceTypes, o3: DoesNotWorkInVsCode) :
      this(methodName, o1, o2)

    /**
     * Example: Status("t", Passes, FailsWithFullServiceTypes) gives true with the registry keys
     * off and false with them on. Statuses whose flags are both false return false without reading
     * the registry.
     */
    fun isPassing(): Boolean =
      if (!isPassingDefault && !isPassingWithFullServiceTypes) false // common case
      else if (isFullServiceTypesEnabled()) isPassingWithFullServiceTypes
      else isPassingDefault

    /**
     * The full service types may be enabled by multiple registry keys
     */
    private fun isFullServiceTypesEnabled(): Boolean {
      // The other-cases key decides the result. If the declaration-types key disagrees with it,
      // the test fails through Assert.fail instead of returning.
      val result = Registry.`is`("typescript.service.powered.types.in.other.cases")
      if (Registry.`is`("typescript.service.powered.declaration.types") != result
          || Registry.`is`("typescript.service.powered.declaration.types") != result) {
        Assert.fail("Inconsistent registry settings for `typescript.service.powered.*` registry keys")
      }
      return result
    }
  }

  /**
   * Sealed, so the only options are the four objects declared below, each used just to pick a
   * Status constructor.
   */
  sealed interface StatusOption

  /**
   * Object to emphasize that it is a test that is *expected to pass*, contrary to all [TrackFailedTestRule] usages
   */
  object Passes : StatusOption

  object FailsWithFullServiceTypes : StatusOption
  object WorksInVsCode : StatusOption
  object DoesNotWorkInVsCode : StatusOption
}

/*
 * Re-runs only the tests that failed in a Vitest console. createRunProfileState builds a
 * VitestRunProfileState from the configuration, the environment and the failed test coordinates
 * collected by the base action, and returns null for any configuration that is not a
 * VitestRunConfiguration.
 */
package com.intellij.javascript.testing.vitest

import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView
import com.intellij.javascript.nodejs.execution.AbstractNodeTargetRunProfile
import com.intellij.javascript.testing.runConfiguration.AbstractJSTestRunProfileState
import com.intellij.javascript.testing.runConfiguration.JSRerunFailedTestsAction

class VitestRerunFailedTestAction(consoleView: SMTRunnerConsoleView, consoleProperties: VitestConsoleProperties) :
  JSRerunFailedTestsAction(consoleView, consoleProperties) {

  override fun createRunProfileState(configuration: AbstractNodeTargetRunProfile, environment: ExecutionEnvironment): AbstractJSTestRunProfileState? {
    val configuration = configuration as? VitestRunConfiguration ?: return null
    return VitestRunProfileState(configuration, environment, getFailedTestCoordinates())
  }
}

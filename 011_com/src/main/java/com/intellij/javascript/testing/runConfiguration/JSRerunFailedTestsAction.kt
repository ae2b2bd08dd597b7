/*
 * Rerun action for JS test consoles that collects failed leaf tests from the console's results as
 * file-plus-names coordinates. It offers a run profile whose state a subclass builds. The state is
 * created once in getRunProfile and returned unchanged for whichever executor asks for it.
 */
package com.intellij.javascript.testing.runConfiguration

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.testframework.AbstractTestProxy
import com.intellij.execution.testframework.actions.AbstractRerunFailedTestsAction
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView
import com.intellij.javascript.nodejs.execution.AbstractNodeTargetRunProfile
import com.intellij.javascript.testFramework.navigation.JSTestLocationProvider
import com.intellij.javascript.testing.JsTestConsoleProperties

abstract class JSRerunFailedTestsAction(
  consoleView: SMTRunnerConsoleView,
  private val consoleProperties: JsTestConsoleProperties,
) : AbstractRerunFailedTestsAction(consoleView) {

  init {
    // Sets the console properties and the results model that the base action's getFailedTests
    // reads from, before any rerun is requested.
    init(consoleProperties)
    model = consoleView.resultsViewer
  }

  override fun getRunProfile(environment: ExecutionEnvironment): MyRunProfile? {
    val configuration = consoleProperties.configuration as? AbstractNodeTargetRunProfile ?: return null
    // Returns null, so no rerun profile is offered, when the configuration is not a Node target
    // run profile or the subclass builds no state.
    val runProfileState = createRunProfileState(configuration, environment) ?: return null
    return object : MyRunProfile(configuration) {
      override fun getState(executor: Executor, env: ExecutionEnvironment): RunProfileState {
        return runProfileState
      }
    }
  }

  abstract fun createRunProfileState(configuration: AbstractNodeTargetRunProfile, environment: ExecutionEnvironment): AbstractJSTestRunProfileState?

  fun getFailedTestCoordinates(): List<JSTestCoordinates> {
    val failedTests = getFailedTests(consoleProperties.project)
    return failedTests.mapNotNull { toCoordinates(it) }
  }

  private fun toCoordinates(test: AbstractTestProxy): JSTestCoordinates? {
    if (test.isLeaf) {
      val path = JSTestLocationProvider.getTestLocationPath(test)
      if (path != null &&
          path.size > 1) {
        // The first path element is taken as the file and the rest as the name chain, e.g.
        // ["/app/sum.test.js", "sum", "adds"] gives file "/app/sum.test.js" and names ["sum",
        // "adds"]. Non-leaf tests and paths without names are dropped by mapNotNull.
        return JSTestCoordinates(path[0], path.subList(1, path.size))
      }
    }
    return null
  }
}

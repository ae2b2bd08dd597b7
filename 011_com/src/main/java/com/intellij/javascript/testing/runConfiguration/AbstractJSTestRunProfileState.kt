/*
 * Turns either a list of previously failed tests or a run scope into the file paths and test-name
 * pattern that a JS test run is launched with. Each method checks failedTests first, so a
 * non-empty list takes precedence over the scope. With no failures, the scope kind picks the
 * result. Paths are mapped through the target run, so they come back as TargetValue values rather
 * than plain strings.
 */
package com.intellij.javascript.testing.runConfiguration

import com.intellij.execution.target.value.TargetValue
import com.intellij.javascript.nodejs.debug.NodeCommandLineOwner
import com.intellij.javascript.nodejs.execution.NodeBaseRunProfileState
import com.intellij.javascript.nodejs.execution.NodeTargetRun
import com.intellij.javascript.testing.JSTestNamePatternComponentJoiner
import com.intellij.javascript.testing.JSTestRunnerUtil
import com.intellij.javascript.testing.runScope.JsTestRunScope
import com.intellij.javascript.testing.runScope.JsTestRunScopeKind
import com.intellij.openapi.project.Project

abstract class AbstractJSTestRunProfileState(
  protected val failedTests: List<JSTestCoordinates>,
) : NodeBaseRunProfileState, NodeCommandLineOwner {

  fun getTestFilePaths(scope: JsTestRunScope, targetRun: NodeTargetRun): List<TargetValue<String>> {
    // Failed tests override the scope entirely. This yields one path per distinct file, even when
    // a file holds several failed tests.
    if (failedTests.isNotEmpty()) {
      // For example, failures in a.js, b.js and a.js again give two paths, a.js then b.js, in
      // order of first appearance.
      return failedTests.map { it.testFilePath }.distinct().map { targetRun.path(it) }
    }
    // Directory paths get the target platform's file separator appended.
    if (scope.kind == JsTestRunScopeKind.DIRECTORY) {
      // The separator comes from the target platform, not the local machine, so a directory sent
      // to a remote target ends with that target's separator.
      return listOf(TargetValue.map(targetRun.path(scope.testDirectoryPath)) {
        it + targetRun.request.targetPlatform.platform.fileSeparator
      })
    }
    if (scope.kind == JsTestRunScopeKind.TEST_FILE ||
        scope.kind == JsTestRunScopeKind.SUITE ||
        scope.kind == JsTestRunScopeKind.TEST) {
      return listOf(targetRun.path(scope.testFilePath))
    }
    // All.
    return emptyList()
  }

  open fun createTestNamePatternComponentJoiner(): JSTestNamePatternComponentJoiner {
    return JSTestNamePatternComponentJoiner()
  }

  fun getTestNamePattern(project: Project, scope: JsTestRunScope): String? {
    if (failedTests.isNotEmpty()) {
      // The name lists of all failed tests go into one pattern, with the flag fixed to false; the
      // scope branch below passes true only for SUITE.
      return JSTestRunnerUtil.getTestsPattern(failedTests.map { it.testNames },
                                              createTestNamePatternComponentJoiner(),
                                              false)
    }
    if (scope.kind == JsTestRunScopeKind.SUITE ||
        scope.kind == JsTestRunScopeKind.TEST) {
      return JSTestRunnerUtil.buildTestNamesPattern(project, scope.testFilePath, scope.testNames,
                                                    createTestNamePatternComponentJoiner(),
                                                    scope.kind == JsTestRunScopeKind.SUITE)
    }
    // All, Directory or TestFile.
    return null
  }

  fun getTestNamePatternForFolding(scope: JsTestRunScope): String {
    // Precondition: failedTests is non-empty or the scope is SUITE or TEST, otherwise the !!
    // throws. Only the first failed test's names are used.
    val anyTestName = (failedTests.getOrNull(0)?.testNames ?: when (scope.kind) {
      JsTestRunScopeKind.TEST_FILE, JsTestRunScopeKind.DIRECTORY, JsTestRunScopeKind.ALL -> null
      JsTestRunScopeKind.SUITE, JsTestRunScopeKind.TEST -> scope.testNames
    })!!
    // Example: names ["math", "adds"] with three failed tests give "math.adds|..."; with one
    // failure or a scope, the result is just "math.adds".
    return anyTestName.joinToString(".") + (if (failedTests.size > 1) "|..." else "")
  }
}

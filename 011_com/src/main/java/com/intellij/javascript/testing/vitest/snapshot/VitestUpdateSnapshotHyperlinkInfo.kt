/*
 * A hyperlink that reruns Vitest to update snapshots. On click it takes the execution environment
 * from the focused component and copies its Vitest run configuration. It narrows the scope to one
 * test, one file or everything, forces a single run instead of watch mode and turns on snapshot
 * updating. It then restarts with the same executor.
 */
package com.intellij.javascript.testing.vitest.snapshot

import com.intellij.execution.configurations.WrappingRunConfiguration
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.ide.DataManager
import com.intellij.javascript.testing.runScope.JsTestRunScope
import com.intellij.javascript.testing.runScope.JsTestRunScopeKind
import com.intellij.javascript.testing.vitest.VitestRunConfiguration
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.openapi.actionSystem.ExecutionDataKeys
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.util.execution.ParametersListUtil

class VitestUpdateSnapshotHyperlinkInfo(private val testFilePath: String?, private val testNames: List<String>?) : HyperlinkInfo {

  override fun navigate(project: Project) {
    // Without a focused component, or an execution environment in its data context, the click does
    // nothing.
    val owner = IdeFocusManager.getInstance(project).focusOwner ?: return
    val env = DataManager.getInstance().getDataContext(owner).getData(ExecutionDataKeys.EXECUTION_ENVIRONMENT) ?: return
    val runProfile = WrappingRunConfiguration.unwrapRunProfile(env.runProfile)
    if (runProfile is VitestRunConfiguration) {
      // Working on a clone keeps the scope and options of the finished run's configuration.
      val vitestRc = (runProfile as VitestRunConfiguration).clone() as VitestRunConfiguration
      val builder = vitestRc.settings.builder()
      builder.setScope(buildScope())
      builder.setVitestOptions(enableRunMode(vitestRc.settings.vitestOptions))
      vitestRc.settings = builder.build()
      vitestRc.setOptionUpdateSnapshot()
      // The generated name is set first because the next line wraps it in the localized update
      // label.
      vitestRc.setGeneratedName()
      vitestRc.name = JavaScriptBundle.message("vitest.snapshot.update.rc.name", vitestRc.name)
      val executor = env.executor
      ExecutionUtil.restart(ExecutionEnvironmentBuilder.create(executor, vitestRc).build())
    }
  }

  private fun buildScope(): JsTestRunScope {
    val scopeBuilder = JsTestRunScope.Builder()
    // A path with names gives a single-test scope and a path alone gives the file scope; without a
    // path the scope is ALL, whatever testNames holds.
    if (testNames != null && testFilePath != null) {
      scopeBuilder.kind(JsTestRunScopeKind.TEST)
      scopeBuilder.testFilePath(testFilePath)
      scopeBuilder.testNames(testNames)
    } else if (testFilePath != null) {
      scopeBuilder.kind(JsTestRunScopeKind.TEST_FILE)
      scopeBuilder.testFilePath(testFilePath)
    } else {
      scopeBuilder.kind(JsTestRunScopeKind.ALL)
    }
    return scopeBuilder.build()
  }

  companion object {
    private fun enableRunMode(vitestOptions: String): String {
      // Removes the first "--watch" and the first "-w", then appends "--run"; e.g. "--watch
      // --reporter=dot" becomes "--reporter=dot --run".
      val opts = ParametersListUtil.parse(vitestOptions).toMutableList()
      opts.remove("--watch")
      opts.remove("-w")
      opts.add("--run")
      return ParametersListUtil.join(opts)
    }
  }
}

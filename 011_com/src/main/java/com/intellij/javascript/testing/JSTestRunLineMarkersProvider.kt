/*
 * Supplies run gutter markers for test elements in JS test files, and only when a test runner is
 * available for the file. getInfo asks each test-file structure builder for its cached structure
 * and uses the first one that locates the element. getIcon then picks the marker icon from the
 * last stored result for that test.
 */
package com.intellij.javascript.testing

import com.intellij.execution.TestStateStorage
import com.intellij.execution.lineMarker.ExecutorAction
import com.intellij.execution.lineMarker.RunLineMarkerContributor
import com.intellij.execution.testframework.TestIconMapper
import com.intellij.execution.testframework.sm.runner.states.TestStateInfo
import com.intellij.icons.AllIcons
import com.intellij.javascript.testFramework.JsTestElementPath
import com.intellij.javascript.testFramework.JsTestFileIndexingHandler
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.psi.PsiElement
import javax.swing.Icon

internal class JSTestRunLineMarkersProvider : RunLineMarkerContributor() {
  override fun getInfo(element: PsiElement): Info? {
    if (!element.isValid()) return null
    val file = element.containingFile as? JSFile ?: return null
    if (!file.isTestFile || !JSTestRunnerManager.getInstance().isTestRunnerAvailableFor(file)) return null

    for (structureBuilder in JsTestFileIndexingHandler.getFileStructureBuilders()) {
      // Only cached structures are read, so a builder with nothing cached for this file is skipped
      // rather than computed.
      val structure = structureBuilder.fetchCachedTestFileStructure(file) ?: continue
      val path = structure.findTestElementPath(element) ?: continue
      return Info(getIcon(path), ExecutorAction.getActions(), RUN_TEST_TOOLTIP_PROVIDER)
    }

    return null
  }

  private fun getIcon(elementPath: JsTestElementPath): Icon {
    val project = elementPath.testElement.getProject()
    val storage = TestStateStorage.getInstance(project)
    // The stored state is looked up under two location URL forms, first with the flag false and
    // then true; the first state found wins.
    val state = storage.getState(JSTestFailedLineManager.locationUrl(elementPath, false))
                ?: storage.getState(JSTestFailedLineManager.locationUrl(elementPath, true))
    // With no state, or a magnitude outside these cases, the default applies: a path whose
    // testName is null gets Run_run, and one with a name gets Run.
    return when (if (state != null) TestIconMapper.getMagnitude(state.magnitude) else null) {
      TestStateInfo.Magnitude.ERROR_INDEX, TestStateInfo.Magnitude.FAILED_INDEX -> AllIcons.RunConfigurations.TestState.Red2
      TestStateInfo.Magnitude.PASSED_INDEX, TestStateInfo.Magnitude.COMPLETE_INDEX -> AllIcons.RunConfigurations.TestState.Green2
      TestStateInfo.Magnitude.SKIPPED_INDEX, TestStateInfo.Magnitude.IGNORED_INDEX -> AllIcons.RunConfigurations.TestState.Yellow2
      else -> if (elementPath.testName == null) AllIcons.RunConfigurations.TestState.Run_run
      else AllIcons.RunConfigurations.TestState.Run
    }
  }
}

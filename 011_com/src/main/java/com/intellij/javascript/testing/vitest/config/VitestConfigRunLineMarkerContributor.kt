/*
 * Puts a run gutter marker on the "test" key of a property in a Vitest config file, offering every
 * executor action with the shared run-test tooltip.
 */
package com.intellij.javascript.testing.vitest.config

import com.intellij.execution.lineMarker.ExecutorAction
import com.intellij.execution.lineMarker.RunLineMarkerContributor
import com.intellij.icons.AllIcons
import com.intellij.lang.javascript.psi.JSProperty
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.LeafPsiElement

class VitestConfigRunLineMarkerContributor : RunLineMarkerContributor() {
  override fun getInfo(element: PsiElement): Info? {
    if (element !is LeafPsiElement) return null

    // Only a leaf token whose direct parent is a property, such as the property's name token, can
    // qualify.
    val property = element.parent as? JSProperty ?: return null
    // Only the "test" property of a Vitest config file gets a run marker
    if (element.textMatches("test") && VitestConfig.isTestProperty(property, false) && VitestConfig.isConfigFile(element.getContainingFile())) {
      return Info(AllIcons.RunConfigurations.TestState.Run, ExecutorAction.getActions(), RUN_TEST_TOOLTIP_PROVIDER)
    }
    return null
  }
}

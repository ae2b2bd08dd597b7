// Stand-in for the host: usage statistics of the new-project wizard (nothing is logged here).
package com.intellij.ide.projectWizard

import com.intellij.ide.wizard.NewProjectWizardStep

object NewProjectWizardCollector {
  object BuildSystem {
    @JvmStatic
    fun logAddSampleCodeChanged(step: NewProjectWizardStep, isSelected: Boolean) {}
  }
}

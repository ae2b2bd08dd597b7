// Stand-in for the host: the steps of the new-project wizard.
package com.intellij.ide.wizard

import com.intellij.ide.util.projectWizard.WizardContext
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.project.Project
import com.intellij.ide.util.projectWizard.ModuleBuilder
import com.intellij.ui.dsl.builder.Panel

interface NewProjectWizardStep {
  val context: WizardContext
  val propertyGraph: PropertyGraph

  fun setupUI(builder: Panel) {}

  fun setupProject(project: Project) {}
}

/** The step that names the new project and its location. */
interface NewProjectWizardLanguageStep : NewProjectWizardStep {
  val name: String
  val path: String
}

abstract class AbstractNewProjectWizardStep(parentStep: NewProjectWizardStep) : NewProjectWizardStep {
  override val context: WizardContext = parentStep.context
  override val propertyGraph: PropertyGraph = parentStep.propertyGraph
}

/** A language of the new-project wizard. */
interface LanguageNewProjectWizard {
  val name: String
  val ordinal: Int

  fun isEnabled(context: WizardContext): Boolean = true

  fun createStep(parent: NewProjectWizardLanguageStep): NewProjectWizardStep

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<LanguageNewProjectWizard> = ExtensionPointName.create("com.intellij.newProjectWizard.language")
  }
}

object UIWizardUtil {
  /** Headless: no module is made in the project. */
  @JvmStatic
  fun setupProjectFromBuilder(step: NewProjectWizardStep, project: Project, builder: ModuleBuilder): Module? = null
}

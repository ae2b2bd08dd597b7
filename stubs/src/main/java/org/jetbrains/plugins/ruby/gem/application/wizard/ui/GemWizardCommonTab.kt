// Stand-in for the host: the Ruby plug-in's common tab of the gem wizard (an empty panel here).
package org.jetbrains.plugins.ruby.gem.application.wizard.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.panel
import org.jetbrains.plugins.ruby.gem.application.wizard.GemWizardSettings

class GemWizardCommonTab(
  propertyGraph: PropertyGraph,
  projectName: GraphProperty<String>,
  projectLocation: GraphProperty<String>,
  rubySdk: GraphProperty<Sdk?>,
  settings: GemWizardSettings,
  isCreatingNewProject: Boolean,
  parentDisposable: Disposable,
) {
  val mainPanel: DialogPanel by lazy { panel {} }
}

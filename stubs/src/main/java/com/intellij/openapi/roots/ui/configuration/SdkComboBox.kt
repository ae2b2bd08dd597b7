// Stand-in for the host: the UI DSL's SDK combo box of a wizard (lists no SDKs here).
package com.intellij.openapi.roots.ui.configuration

import com.intellij.ide.util.projectWizard.WizardContext
import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import javax.swing.JComboBox

fun Row.sdkComboBox(context: WizardContext, sdkProperty: ObservableMutableProperty<Sdk?>, sdkTypeId: String?, title: String): Cell<JComboBox<Sdk>> =
  cell(JComboBox<Sdk>())

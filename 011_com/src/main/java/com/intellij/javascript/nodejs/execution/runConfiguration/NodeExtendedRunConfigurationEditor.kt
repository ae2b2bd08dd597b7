package com.intellij.javascript.nodejs.execution.runConfiguration

import com.intellij.javascript.nodejs.execution.AbstractNodeTargetRunProfile
import com.intellij.openapi.options.SettingsEditor
import javax.swing.JComponent

/**
 * The editor of a Node run configuration with room for the settings of extensions: the configuration's own editor
 * does the work.
 */
class NodeExtendedRunConfigurationEditor<T : AbstractNodeTargetRunProfile>(private val mainEditor: SettingsEditor<T>) : SettingsEditor<T>() {
  override fun resetEditorFrom(settings: T) {
    mainEditor.resetFrom(settings)
  }

  override fun applyEditorTo(settings: T) {
    mainEditor.applyTo(settings)
  }

  override fun createEditor(): JComponent = mainEditor.component
}

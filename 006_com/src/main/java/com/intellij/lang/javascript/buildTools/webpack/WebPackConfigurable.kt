/*
 * Settings page for the webpack config path. reset fills the field with the manager's stored or
 * default path in system-dependent form. isModified compares that same string with the field text.
 * apply hands the trimmed text to the manager's loadState.
 */
package com.intellij.lang.javascript.buildTools.webpack

import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.LabeledComponent
import com.intellij.openapi.ui.TextBrowseFolderListener
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.io.FileUtil
import com.intellij.ui.components.JBTextField
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

class WebPackConfigurable(val project: Project) : SearchableConfigurable, Configurable.NoScroll {
  /**
   * Holds the path with system-dependent separators; loadState converts it back to
   * system-independent form.
   */
  val configPath = TextFieldWithBrowseButton()

  override fun getId() = "settings.webpack"
  override fun getHelpTopic() = "procedures.webpack"

  override fun isModified(): Boolean {
    // Compares against exactly what reset writes, so a field left untouched after reset counts as
    // unmodified.
    return FileUtil.toSystemDependentName(WebPackConfigManager.getInstance(project).getConfigPathOrDefault()) != configPath.text
  }

  override fun getDisplayName(): String {
    return JavaScriptBundle.message("webpack.configuration.title")
  }

  override fun createComponent(): JComponent? {
    val component = LabeledComponent.create(configPath, JavaScriptBundle.message("webpack.configuration.field"))
    // only script files can be chosen as a config
    val descriptor = FileChooserDescriptor(true, false, false, false, false, false).withFileFilter(
      { it.extension == "js" || it.extension == "ts" })
    // Browsing opens a chooser for a single file, not folders or archives, and puts the chosen
    // path into the field.
    configPath.addBrowseFolderListener(TextBrowseFolderListener(descriptor, project))
    (configPath.textField as JBTextField).emptyText.text = JavaScriptBundle.message("webpack.configuration.field.description")
    val panel = JPanel(BorderLayout())
    panel.add(component, BorderLayout.NORTH)
    return panel
  }

  override fun apply() {
    val path = configPath.text.trim()
    val manager = WebPackConfigManager.getInstance(project)
    // An empty or whitespace-only field stores null, so the default path applies again. A path
    // equal to the default is also stored as null by loadState.
    manager.loadState(WebPackConfiguration(if(path.isEmpty()) null else path))
  }

  override fun reset() {
    // An empty default converts to "", which leaves the field blank so it shows the hint text set
    // in createComponent.
    configPath.text = FileUtil.toSystemDependentName(WebPackConfigManager.getInstance(project).getConfigPathOrDefault())
  }

}

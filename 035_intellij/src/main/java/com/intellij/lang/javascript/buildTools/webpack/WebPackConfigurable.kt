/*
 * Settings page with one file-path field for the webpack config. It shows the manager's stored or
 * default path in system-dependent form. On apply, it writes the trimmed text back through the
 * manager's loadState, which refreshes the cache when the stored path changes.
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
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.JBTextField

import java.awt.BorderLayout

import javax.swing.JComponent
import javax.swing.JPanel

class WebPackConfigurable(val project: Project) : SearchableConfigurable, Configurable.NoScroll {

  val configPath = TextFieldWithBrowseButton()

  override fun getId() = "settings.webpack"
  override fun getHelpTopic() = "procedures.webpack"
  /**
   * Compares against the same system-dependent form that reset() writes, so a field left as
   * reset() filled it does not count as modified.
   */
  override fun isModified() = FileUtil.toSystemDependentName(WebPackConfigManager.getInstance(project).configPathOrDefault) != configPath.text

  override fun getDisplayName() = JavaScriptBundle.message("webpack.configuration.title")

  override fun createComponent(): JComponent? {
    val comp = LabeledComponent.create(configPath, JavaScriptBundle.message("webpack.configuration.field"))
    // The chooser accepts single files only; directories are filtered out.
    configPath.addBrowseFolderListener(TextBrowseFolderListener(
      FileChooserDescriptor(true, false, false, false, false, false).withFileFilter(Condition<VirtualFile> { !it.isDirectory }), project))
    (configPath.textField as JBTextField).emptyText.text = JavaScriptBundle.message("webpack.configuration.field.description")
    return JPanel(BorderLayout()).apply { add(comp, BorderLayout.NORTH) }
  }

  override fun apply() {
    val path = configPath.text.trim()
    val manager = WebPackConfigManager.getInstance(project)
    // Empty input, or input equal to the detected default, is stored as null, so the setting keeps
    // following the default. For example, typing the default path explicitly still stores null.
    manager.loadState(WebPackConfiguration(path.takeUnless { it.isEmpty() || FileUtil.toSystemIndependentName(it) == manager.defaultPath }))
  }

  override fun reset() {
    configPath.text = FileUtil.toSystemDependentName(WebPackConfigManager.getInstance(project).configPathOrDefault)
  }
}

/*
 * Provides a settings page that lets the user disable bundler config detection, keep it automatic,
 * or point it at a manual config file. The path field is visible only while manual mode is
 * selected. reset copies the manager's stored path and mode into the widgets, and isModified
 * compares them back. apply builds a new configuration from the widgets, validates it, and passes
 * it to the manager with invalidation on. Subclasses supply the manager, a fresh configuration
 * object and an optional file filter for the chooser.
 */
package com.intellij.lang.javascript.buildTools.bundler

import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.linter.JSLinterUtil
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.help.HelpManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextBrowseFolderListener
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.ContextHelpLabel
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBRadioButton
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UI
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.event.ItemEvent
import java.awt.event.ItemListener
import javax.swing.ButtonGroup
import javax.swing.JComponent
import javax.swing.JPanel

abstract class WebBundlerConfigurable(protected val project: Project) : SearchableConfigurable, Configurable.NoScroll {
  private val configPathField = TextFieldWithBrowseButton()
  private val automaticModeButton = JBRadioButton(JavaScriptBundle.message("bundler.configuration.automatic"))
  private val manualModeButton = JBRadioButton(JavaScriptBundle.message("bundler.configuration.manual"))
  private val disabledModeButton = JBRadioButton(JavaScriptBundle.message("bundler.configuration.disabled"))

  /**
   * Passed to the file chooser; null adds no extra restriction.
   */
  protected open val fileFilter: Condition<in VirtualFile>? = null

  abstract fun getConfigManager(): WebBundlerConfigManager

  override fun isModified(): Boolean {
    // The stored path is system-independent, so it is converted before comparing. This way
    // "C:/a/w.js" stored and "C:\a\w.js" typed count as unchanged, and trimming ignores stray
    // spaces.
    val originalConfigPath: String = FileUtil.toSystemDependentName(getConfigManager().getGlobalConfigPath())
    val currentConfigPath: String = configPathField.getText()
    val traceConfigChanged = originalConfigPath != currentConfigPath.trim()
    // getConfigurationMode maps null to AUTO, matching the AUTO fallback of getSelectedMode, so an
    // unset mode is not reported as modified.
    val originalMode = getConfigManager().getConfigurationMode()
    val currentMode = getSelectedMode()
    val traceModeChanged = currentMode != originalMode
    return traceConfigChanged || traceModeChanged
  }

  private fun getSelectedMode(): WebBundlerConfigurationMode {
    // AUTO is the fallback when neither manual nor disabled is selected, including when no button
    // is selected at all.
    return if (manualModeButton.isSelected) WebBundlerConfigurationMode.MANUAL
    else if (disabledModeButton.isSelected) WebBundlerConfigurationMode.DISABLED
    else WebBundlerConfigurationMode.AUTO
  }

  override fun createComponent(): JComponent {
    // Fails with IllegalStateException when no definition matches the manager's bundler id.
    val bundlerName = WebBundlerDefinitionsProvider.getInstance(project).findDefinitionById(getConfigManager().getBundlerId())?.presentation
                      ?: error("Bundler definition ${getConfigManager().getBundlerId()} is not found")

    // Grouping makes the three mode buttons mutually exclusive.
    val modeButtonsGroup = ButtonGroup()
    modeButtonsGroup.add(automaticModeButton)
    modeButtonsGroup.add(manualModeButton)
    modeButtonsGroup.add(disabledModeButton)

    setupConfigPathField()

    val configurationFieldsPanel: JPanel = UI.PanelFactory.panel(configPathField)
      .withLabel(JavaScriptBundle.message("bundler.configuration.field"))
      .createPanel()

    val configurationPanel = JPanel(BorderLayout(0, 0)).also {
      // The left border takes its margin from JSLinterUtil.getMarginForRadioButton for the manual
      // button, offsetting the path field under that option.
      it.setBorder(JBUI.Borders.empty(5, JSLinterUtil.getMarginForRadioButton(manualModeButton), 0, 0))
      it.add(configurationFieldsPanel, BorderLayout.NORTH)
    }

    val automaticModeWithHelp = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).also {
      it.add(automaticModeButton)
      val productName = ApplicationNamesInfo.getInstance().fullProductName
      val description = JavaScriptBundle.message("bundler.configuration.automatic.hint", productName, bundlerName)
      val helpLabel = ContextHelpLabel.createWithLink(null, description, JavaScriptBundle.message("bundler.configuration.automatic.how.it.works")) {
        HelpManager.getInstance().invokeHelp(helpTopic)
      }
      helpLabel.setBorder(JBUI.Borders.emptyLeft(10))
      it.add(helpLabel)
    }

    var wholePanel = FormBuilder.createFormBuilder()
      .setHorizontalGap(10)
      .setVerticalGap(4)
      .addComponent(JBLabel(JavaScriptBundle.message("bundler.configuration.detect.description", bundlerName)))
      .addComponent(disabledModeButton)
      .addComponent(automaticModeWithHelp)
      .addComponent(manualModeButton)
      .addComponent(configurationPanel)

    // Only SELECTED events are handled; the deselection event fired by the previously chosen
    // button is skipped. Panel visibility then follows whether manual is now the selected mode.
    val listener: ItemListener = ItemListener { e ->
      if (e.getStateChange() != ItemEvent.SELECTED) return@ItemListener
      configurationPanel.setVisible(manualModeButton.isSelected())
    }

    for (button in modeButtonsGroup.getElements()) {
      button.addItemListener(listener)
    }

    return JPanel(BorderLayout()).also { it.add(wholePanel.getPanel(), BorderLayout.NORTH) }
  }

  private fun setupConfigPathField() {
    // Allows choosing a single file only, with no folders, jars or multiple selection.
    val descriptor = FileChooserDescriptor(true, false, false, false, false, false).withFileFilter(fileFilter)
    configPathField.addBrowseFolderListener(TextBrowseFolderListener(descriptor, project))
  }

  override fun apply() {
    val configuration = createConfiguration()
    // Blank text becomes a null path, which validation rejects in manual mode.
    configuration.path = configPathField.getText().trim().takeIf { it.isNotEmpty() }
    configuration.mode = getSelectedMode()
    // Throws before applySettings, so a failed validation leaves the manager's state untouched.
    validateConfiguration(configuration)
    getConfigManager().applySettings(configuration, true)
  }

  abstract fun createConfiguration(): WebBundlerConfiguration

  @Throws(ConfigurationException::class)
  private fun validateConfiguration(configuration: WebBundlerConfiguration) {
    // Only manual mode needs a path; automatic and disabled accept an empty field.
    if (configuration.mode == WebBundlerConfigurationMode.MANUAL && configuration.path.isNullOrEmpty()) {
      throw ConfigurationException(JavaScriptBundle.message("bundler.configuration.field.required.error"))
    }
  }

  override fun reset() {
    // The path is shown in system-dependent form, which isModified expects when it compares.
    configPathField.setText(FileUtil.toSystemDependentName(getConfigManager().getGlobalConfigPath()))
    // Any mode other than MANUAL or DISABLED selects the automatic button.
    when (getConfigManager().getConfigurationMode()) {
      WebBundlerConfigurationMode.MANUAL -> manualModeButton.setSelected(true)
      WebBundlerConfigurationMode.DISABLED -> disabledModeButton.setSelected(true)
      else -> automaticModeButton.setSelected(true)
    }
  }
}

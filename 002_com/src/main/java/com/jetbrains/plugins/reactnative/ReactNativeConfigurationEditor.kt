/*
 * Provides the settings form for a React Native run configuration: resetEditorFrom copies the
 * configuration's stored values into Swing fields, and applyEditorTo writes the edited values
 * back. Two radio-button groups are built from enums; the platform group refreshes the completion
 * suggestions offered in the run arguments field, and the debugger process group shows or hides
 * the browser selector. The choice of debugger is not stored as its own value: a non-null browser
 * id means Chrome, and null means Node. createEditor only arranges the components that the
 * constructor has already wired together.
 */
package com.jetbrains.plugins.reactnative

import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton
import com.intellij.ide.browsers.BrowserSelector
import com.intellij.javascript.debugger.execution.JavaScriptDebugSettingsEditor
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.javascript.nodejs.util.NodePackageField
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextComponentAccessor
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.TextFieldWithAutoCompletion
import com.intellij.ui.components.JBCheckBox
import com.intellij.util.textCompletion.TextFieldWithCompletion
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.RadioButtonEnumModel
import java.awt.FlowLayout
import java.awt.Insets
import java.util.function.Supplier
import javax.swing.ButtonGroup
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRadioButton

class ReactNativeConfigurationEditor(project: Project) : SettingsEditor<ReactNativeRunConfiguration>() {
  private val reactNativeField: NodePackageField
  private val nodeInterpreterField = NodeJsInterpreterField(project, false)
  private val workingDirField = TextFieldWithBrowseButton()
  private val onlyStartPackager = JBCheckBox("Only start packager")
  private val platformPanel = JPanel(FlowLayout(FlowLayout.LEADING, 0, 0))
  private val platformModel: RadioButtonEnumModel<ReactNativePlatform>
  private val runArgumentsField: TextFieldWithCompletion
  private val provider: TextFieldWithAutoCompletion.StringsCompletionProvider
  private val envVarsComponent = EnvironmentVariablesTextFieldWithBrowseButton()
  private val debuggerProcessPanel = JPanel(FlowLayout(FlowLayout.LEADING, 0, 0))
  private val debuggerProcessModel: RadioButtonEnumModel<DebuggerProcess>
  private val browserSelector: BrowserSelector
  private val browserSelectorLabel: JLabel

  init {
    // The supplier reads the interpreter field each time it is asked, so package lookup always
    // follows the interpreter currently selected rather than the one present at construction.
    reactNativeField = NodePackageField(project, REACT_NATIVE_PACKAGE_NAME, Supplier { nodeInterpreterField.interpreter })

    val descriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor()
    workingDirField.addBrowseFolderListener(null, null, project, descriptor, TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT)
    // Adds path completion while typing in the text field, using the same folder-only descriptor
    // as the browse dialog.
    FileChooserFactory.getInstance().installFileCompletion(workingDirField.textField, descriptor, false, workingDirField)

    platformModel = createRadioButtonGroup(ReactNativePlatform::class.java, platformPanel)
    // Suggestions start from the first platform constant only as a placeholder; resetEditorFrom
    // replaces them with the configured platform's arguments.
    provider = TextFieldWithAutoCompletion.StringsCompletionProvider(ReactNativePlatform.values()[0].getPossibleArguments(), null)
    runArgumentsField = TextFieldWithCompletion(project, provider, "", true, false, false)
    // Keeps the completion list in step with the platform the user clicks, so switching platforms
    // changes which arguments are suggested.
    platformModel.addActionListener { _ -> provider.setItems(platformModel.getSelected().getPossibleArguments()) }

    debuggerProcessModel = createRadioButtonGroup(DebuggerProcess::class.java, debuggerProcessPanel)
    browserSelector = BrowserSelector({ true })
    browserSelectorLabel = JLabel("Browser:")
    browserSelectorLabel.labelFor = browserSelector.mainComponent
    // Any change of debugger process re-evaluates whether the browser row should be visible.
    debuggerProcessModel.addActionListener { _ -> updateBrowserSelectorVisibility() }
  }

  private fun updateBrowserSelectorVisibility() {
    // Only the CHROME choice needs a browser; every other choice hides both the label and the
    // selector.
    val isVisible = debuggerProcessModel.selected == DebuggerProcess.CHROME
    browserSelectorLabel.isVisible = isVisible
    browserSelector.mainComponent.isVisible = isVisible
  }

  // Each enum constant supplies the label of its own radio button.
  private fun <T : Enum<T>> createRadioButtonGroup(enumClass: Class<T>, buttonPanel: JPanel): RadioButtonEnumModel<T> {
    // Each enum passed here must implement Supplier<String>, otherwise the cast fails at runtime;
    // the 20-pixel right margin spaces the buttons apart in the flow layout.
    val buttons = enumClass.enumConstants.map { it -> JRadioButton((it as Supplier<String>).get()).also { it.margin = Insets(0, 0, 0, 20) } }

    val buttonGroup = ButtonGroup()
    for (button in buttons) {
      buttonGroup.add(button)
      buttonPanel.add(button)
    }
    // Binds the group to the enum so selected reads and writes constants instead of buttons; the
    // buttons are in enum declaration order.
    return RadioButtonEnumModel.bindEnum(enumClass, buttonGroup)
  }

  override fun resetEditorFrom(s: ReactNativeRunConfiguration) {
    // The interpreter is set first because the default package lookup below depends on it.
    nodeInterpreterField.interpreterRef = s.nodePath
    val sPackage = s.reactNativePackage
    if (sPackage != null) {
      reactNativeField.selected = sPackage
    } else {
      // With no stored package, falls back to the default found for the restored interpreter; if
      // none is found the field keeps its previous selection.
      val defaultPackage =
          NodePackage.findDefaultPackage(s.project, REACT_NATIVE_PACKAGE_NAME, nodeInterpreterField.interpreter)
      if (defaultPackage != null) {
        reactNativeField.selected = defaultPackage
      }
    }
    // Shows the effective directory, so a blank stored value appears as the resolved default path.
    workingDirField.text = s.effectiveWorkingDirectory
    onlyStartPackager.isSelected = s.onlyStartPackager
    platformModel.selected = s.platform
    // Sets the suggestions directly, so they match the restored platform even if no action event
    // fires.
    provider.setItems(s.platform.getPossibleArguments())
    runArgumentsField.text = s.runArguments
    envVarsComponent.data = s.envData

    val browserId = s.browserId
    // A stored browser id means Chrome debugging was chosen; its absence means Node.
    if (browserId != null) {
      debuggerProcessModel.selected = DebuggerProcess.CHROME
      JavaScriptDebugSettingsEditor.resetBrowserSelectorFromId(browserSelector, browserId)
    } else {
      debuggerProcessModel.selected = DebuggerProcess.NODE
    }
    // Called explicitly so visibility matches the restored debugger choice.
    updateBrowserSelectorVisibility()
  }

  override fun applyEditorTo(s: ReactNativeRunConfiguration) {
    s.reactNativePackage = reactNativeField.selected
    s.nodePath = nodeInterpreterField.interpreterRef
    // An empty value means the default working directory is used.
    s.workingDirectory = if (workingDirField.text == s.findWorkingDirectory()) "" else workingDirField.text
    s.onlyStartPackager = onlyStartPackager.isSelected
    s.platform = platformModel.selected
    s.runArguments = runArgumentsField.text
    s.envData = envVarsComponent.data
    // Storing null for the Node choice is what lets resetEditorFrom restore NODE on the next load.
    s.browserId = if (debuggerProcessModel.selected == DebuggerProcess.CHROME) browserSelector.selectedBrowserId else null
  }

  override fun createEditor(): JComponent {
    return FormBuilder.createFormBuilder()
      .addLabeledComponent("Node &interpreter:", nodeInterpreterField)
      .addLabeledComponent("&React Native package:", reactNativeField)
      .addLabeledComponent("&Working directory:", workingDirField)
      .addComponent(onlyStartPackager)
      .addLabeledComponent("Target platform:", platformPanel)
      .addLabeledComponent("Run arguments:", runArgumentsField)
      .addLabeledComponent("Environment:", envVarsComponent)
      .addLabeledComponent("Debugger process:", debuggerProcessPanel)
      .addLabeledComponent(browserSelectorLabel, browserSelector.getMainComponent())
      .panel
  }
}

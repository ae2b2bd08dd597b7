/*
 * Builds the Swing form for a React Native run configuration and copies values between it and a
 * ReactNativeRunConfiguration. The form covers the Node interpreter, the package, the working
 * directory, the environment, the packager, build-and-launch and the debugger. All widgets are
 * made when the editor is constructed, and the three radio groups are built from enum constants
 * and wrapped in RadioButtonEnumModel. resetEditorFrom fills the widgets from a configuration and
 * then updates which optional rows are visible. applyEditorTo writes the widget state back, and
 * createEditor only arranges the widgets that already exist.
 */
package com.jetbrains.plugins.reactnative

import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton
import com.intellij.ide.browsers.BrowserSelector
import com.intellij.ide.browsers.WebBrowserManager
import com.intellij.javascript.debugger.execution.JavaScriptDebugSettingsEditor
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.javascript.nodejs.util.NodePackageField
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunConfigurationEditor
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextComponentAccessor
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.io.FileUtil
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.PortField
import com.intellij.ui.RawCommandLineEditor
import com.intellij.ui.TextFieldWithAutoCompletion.StringsCompletionProvider
import com.intellij.ui.components.JBCheckBox
import com.intellij.util.execution.ParametersListUtil
import com.intellij.util.textCompletion.TextFieldWithCompletion
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.RadioButtonEnumModel

import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.Insets
import java.util.ArrayList
import java.util.function.Supplier

import javax.swing.ButtonGroup
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRadioButton

class ReactNativeConfigurationEditor(project: Project) : SettingsEditor<ReactNativeRunConfiguration>() {

  /**
   * Assigned in init rather than inline because nodeInterpreterField is declared on the next line,
   * so an inline initializer would run before that field is set.
   */
  private val reactNativeField: NodePackageField
  private val nodeInterpreterField = NodeJsInterpreterField(project, false)
  private val workingDirField = TextFieldWithBrowseButton()
  private val startPackager = JBCheckBox("Start (if unchecked, packager must be started manually)")

  private val packagerRunnerPanel = JPanel(FlowLayout(FlowLayout.LEADING, 0, 0))
  /**
   * Building the group adds one button per constant into packagerRunnerPanel, so that panel must
   * be initialized first, which it is one line above.
   */
  private val packagerRunnerModel = createRadioButtonGroup(PackagerRunner::class.java, packagerRunnerPanel)

  private val packagerScriptSelectorLabel = JLabel("Script:")
  /**
   * The Supplier reads the working directory each time scripts are looked up, so the list follows
   * later edits; a working directory of /app resolves to /app/package.json.
   */
  private val packagerScriptSelector = NpmRunConfigurationEditor.createRunScriptsField(nodeInterpreterField.project, Supplier {
    FileUtil.join(workingDirField.text, "package.json")
  })
  private val packagerArgumentsField = RawCommandLineEditor()

  private val buildAndLaunch = JBCheckBox("Run (if unchecked, application must be started manually from the device)")
  private val platformPanel = JPanel(FlowLayout(FlowLayout.LEADING, 0, 0))
  private val platformModel = createRadioButtonGroup(ReactNativePlatform::class.java, platformPanel)
  /**
   * This single provider instance is shared with runArgumentsField, and its items are replaced in
   * place rather than the field being rebuilt.
   */
  private val completionProvider = StringsCompletionProvider(ReactNativePlatform.values()[0].possibleArguments, null)
  private val runArgumentsField: TextFieldWithCompletion

  private val envVarsComponent = EnvironmentVariablesTextFieldWithBrowseButton()

  private val debuggerProcessPanel = JPanel(FlowLayout(FlowLayout.LEADING, 0, 0))
  private val debuggerProcessModel = createRadioButtonGroup(DebuggerProcess::class.java, debuggerProcessPanel)
  private val browserSelectorLabel = JLabel("Browser:")
  /**
   * The filter limits the choices to browsers that WebBrowserManager reports as preferable for
   * JavaScript debugging.
   */
  private val browserSelector = BrowserSelector { WebBrowserManager.getInstance().isJavaScriptDebuggerPreferable(it) }
  private val debugPortLabel = JLabel("Port:")
  private val debugPort = PortField()

  init {
    reactNativeField = NodePackageField(nodeInterpreterField, REACT_NATIVE_PACKAGE_NAME)
    val descriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor()
    // The chooser accepts a single folder and replaces the whole field text with the chosen path.
    workingDirField.addBrowseFolderListener(null, null, project, descriptor,
                                            TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT)
    // Adds path completion while typing, using the same single-folder descriptor as the browse
    // button.
    FileChooserFactory.getInstance().installFileCompletion(workingDirField.textField, descriptor,
                                                           false, workingDirField)

    packagerScriptSelectorLabel.labelFor = packagerScriptSelector

    // Only the NPM runner uses a script, so the script row follows the runner selection.
    packagerRunnerModel.addActionListener { updatePackagerRunnerVisibility() }

    // Completion starts with the first platform's arguments. The platform listener below swaps the
    // items when the user changes the selection, and resetEditorFrom swaps them on reset.
    runArgumentsField = TextFieldWithCompletion(project, completionProvider, "", true, false, false)
    platformModel.addActionListener { completionProvider.setItems(platformModel.selected.possibleArguments) }

    debuggerProcessModel.addActionListener { updateBrowserSelectorVisibility() }
    browserSelectorLabel.labelFor = browserSelector.mainComponent
    debugPortLabel.labelFor = debugPort
  }

  private fun updateBrowserSelectorVisibility() {
    // The browser and port rows are shown only for CHROME; with NODE selected the port is hidden,
    // yet applyEditorTo still stores its number.
    val isVisible = debuggerProcessModel.selected == DebuggerProcess.CHROME
    browserSelectorLabel.isVisible = isVisible
    browserSelector.mainComponent.isVisible = isVisible
    debugPortLabel.isVisible = isVisible
    debugPort.isVisible = isVisible
  }

  private fun updatePackagerRunnerVisibility() {
    val isVisible = packagerRunnerModel.selected == PackagerRunner.NPM
    packagerScriptSelector.isVisible = isVisible
    packagerScriptSelectorLabel.isVisible = isVisible
  }

  // Each enum constant supplies the label of its own radio button
  private fun <T : Enum<T>> createRadioButtonGroup(enumClass: Class<T>, buttonPanel: JPanel): RadioButtonEnumModel<T> {
    // The list is presized to the constant count, and mapTo appends one button per constant in
    // declaration order; the cast throws at runtime if an enum does not implement
    // Supplier<String>.
    val buttons = ArrayList<JRadioButton>(enumClass.enumConstants.size).apply {
      @Suppress("UNCHECKED_CAST")
      enumClass.enumConstants.mapTo(this, { JRadioButton((it as Supplier<String>).get()).apply { margin = Insets(0, 0, 0, 20) } })
    }
    // The ButtonGroup makes the buttons mutually exclusive, and bindEnum ties that group to the
    // enum's constants.
    val buttonGroup = ButtonGroup()
    for (button in buttons) {
      buttonGroup.add(button)
      buttonPanel.add(button)
    }
    return RadioButtonEnumModel.bindEnum(enumClass, buttonGroup)
  }

  override fun resetEditorFrom(s: ReactNativeRunConfiguration) {
    nodeInterpreterField.interpreterRef = s.nodePath
    val sPackage = s.reactNativePackage
    // A package stored in the configuration wins; otherwise the default is looked up, and if none
    // is found the field keeps its current selection.
    if (sPackage != null) {
      reactNativeField.selected = sPackage
    }
    else {
      val defaultPackage = NodePackage.findDefaultPackage(s.project, REACT_NATIVE_PACKAGE_NAME, nodeInterpreterField.interpreter)
      if (defaultPackage != null) {
        reactNativeField.selected = defaultPackage
      }
    }

    // Shows the effective directory even when none is stored; applyEditorTo relies on this to
    // detect an unchanged default.
    workingDirField.text = s.effectiveWorkingDirectory
    startPackager.isSelected = s.startPackager
    // The runner is not stored directly: an empty script list means BUILT_IN, and a non-empty one
    // means NPM, shown joined, so ["start", "--reset-cache"] appears as start --reset-cache.
    if (s.packagerScripts.isEmpty()) {
      packagerRunnerModel.selected = PackagerRunner.BUILT_IN
    }
    else {
      packagerRunnerModel.selected = PackagerRunner.NPM
      packagerScriptSelector.setTextAndAddToHistory(ParametersListUtil.join(s.packagerScripts))
    }
    packagerArgumentsField.text = s.packagerArguments
    buildAndLaunch.isSelected = s.buildAndLaunch
    platformModel.selected = s.platform
    completionProvider.setItems(platformModel.selected.possibleArguments)
    runArgumentsField.text = s.runArguments
    envVarsComponent.data = s.envData

    // Debugger choice is likewise derived: a stored browser id means CHROME, and no id means NODE.
    val browserId = s.browserId
    if (browserId != null) {
      debuggerProcessModel.selected = DebuggerProcess.CHROME
      JavaScriptDebugSettingsEditor.resetBrowserSelectorFromId(browserSelector, browserId)
    }
    else {
      debuggerProcessModel.selected = DebuggerProcess.NODE
    }
    // The debug port widget edits the configuration's packagerPort value.
    debugPort.setNumber(s.packagerPort)

    // Run last so that visibility matches the runner and debugger values just loaded.
    updateBrowserSelectorVisibility()
    updatePackagerRunnerVisibility()
  }

  override fun applyEditorTo(s: ReactNativeRunConfiguration) {
    s.reactNativePackage = reactNativeField.selected
    s.nodePath = nodeInterpreterField.interpreterRef
    // Text equal to the computed directory is stored as an empty string, so the configuration
    // keeps following that default; any other text is stored verbatim.
    s.workingDirectory = if (workingDirField.text == s.findWorkingDirectory()) "" else workingDirField.text
    s.startPackager = startPackager.isSelected
    // With NPM selected but an empty script field, parsing yields an empty list, so the next reset
    // shows BUILT_IN.
    s.packagerScripts = if (packagerRunnerModel.selected == PackagerRunner.NPM) {
      ParametersListUtil.parse(packagerScriptSelector.text)
    }
    else {
      emptyList()
    }
    s.packagerArguments = packagerArgumentsField.text
    s.buildAndLaunch = buildAndLaunch.isSelected
    s.platform = platformModel.selected
    s.runArguments = runArgumentsField.text
    s.envData = envVarsComponent.data
    // A null browser id encodes the NODE debugger, which mirrors how resetEditorFrom reads it
    // back.
    s.browserId = if (debuggerProcessModel.selected == DebuggerProcess.CHROME) browserSelector.selectedBrowserId else null
    s.packagerPort = debugPort.number
  }

  override fun createEditor(): JComponent {
    // The anonymous subclass makes every packager row fill horizontally instead of using
    // FormBuilder's default fill.
    val packagerPanel = object : FormBuilder() {
      override fun getFill(component: JComponent?) = GridBagConstraints.HORIZONTAL
    }.addComponent(startPackager)
      .addLabeledComponent("Command:", packagerRunnerPanel)
      .addLabeledComponent(packagerScriptSelectorLabel, packagerScriptSelector)
      .addLabeledComponent("Arguments:", packagerArgumentsField)
      .panel

    packagerPanel.border = IdeBorderFactory.createTitledBorder("Packager")

    val runPanel = FormBuilder.createFormBuilder().addComponent(buildAndLaunch)
      .addLabeledComponent("Target platform:", platformPanel)
      .addLabeledComponent("Arguments:", runArgumentsField)
      .panel

    runPanel.border = IdeBorderFactory.createTitledBorder("Build and Launch")

    return FormBuilder.createFormBuilder()
      .addLabeledComponent("Debugger process:", debuggerProcessPanel)
      .addLabeledComponent(browserSelectorLabel, browserSelector.mainComponent)
      .addLabeledComponent(debugPortLabel, debugPort)
      .addLabeledComponent("Node &interpreter:", nodeInterpreterField, 12)
      .addLabeledComponent("&React Native package:", reactNativeField)
      .addLabeledComponent("&Working directory:", workingDirField)
      .addLabeledComponent("Environment:", envVarsComponent)
      .addComponent(packagerPanel)
      .addComponent(runPanel)
      .panel
  }
}

/*
 * Edits the settings of a Vitest run configuration. The constructor builds every field and lays
 * them out in one form; resetEditorFrom copies stored settings into the fields, and applyEditorTo
 * reads them back into a new VitestRunSettings that replaces the configuration's settings as a
 * whole. Paths are shown in system-dependent form and read back through PathShortener as absolute
 * paths. The package field looks up packages relative to the working directory typed in the form,
 * and the scope section reuses JsTestRunScopeComponent with the directory kind enabled.
 */
package com.intellij.javascript.testing.vitest

import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField
import com.intellij.javascript.nodejs.util.NodePackageField
import com.intellij.javascript.testing.runScope.JsTestRunScopeComponent
import com.intellij.javascript.testing.vitest.config.VitestConfig
import com.intellij.lang.javascript.JavaScriptBundle.message
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.RawCommandLineEditor
import com.intellij.ui.TextFieldWithHistory
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton
import com.intellij.util.textCompletion.TextFieldWithCompletion
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.SwingHelper
import com.intellij.util.ui.UIUtil
import com.intellij.webcore.ui.PathShortener
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class VitestRunConfigurationEditor(project: Project) : SettingsEditor<VitestRunConfiguration>() {

  private val panel: JPanel
  private val configPathTextFieldWithBrowseButton: TextFieldWithHistoryWithBrowseButton
  private val interpreterField: NodeJsInterpreterField
  private val nodeOptionsEditor: RawCommandLineEditor
  private val vitestPackageField: NodePackageField
  private val workingDirComponent: TextFieldWithBrowseButton
  private val vitestOptionsEditor: TextFieldWithCompletion
  private val envVarsComponent: EnvironmentVariablesTextFieldWithBrowseButton
  private val scopeComponent: JsTestRunScopeComponent

  init {
    interpreterField = NodeJsInterpreterField(project)
    nodeOptionsEditor = RawCommandLineEditor().withMonospaced(false)
    // Must exist before vitestPackageField is created, because that field's lambda reads this
    // component's text field.
    workingDirComponent = createWorkingDirComponent(project)
    configPathTextFieldWithBrowseButton = createConfigurationFileTextField(project)
    vitestPackageField = NodePackageField(interpreterField, VitestUtil.PKG_DESCRIPTOR) {
      // Runs when the package field needs a base directory: empty working directory text yields
      // null, and so does a path that findFileByPath cannot resolve.
      PathShortener.getAbsolutePath(workingDirComponent.textField).takeIf { it.isNotEmpty() }?.let {
        LocalFileSystem.getInstance().findFileByPath(it)
      }
    }
    vitestOptionsEditor = createVitestOptionsEditor(project=project)
    envVarsComponent = EnvironmentVariablesTextFieldWithBrowseButton()
    // The environment variables label, measured without its mnemonic marker, sets the width the
    // scope views use for their label column so they line up with this form.
    val longestLabelWidth = JLabel(UIUtil.removeMnemonic(message("rc.environmentVariables.label"))).preferredSize.width
    scopeComponent = JsTestRunScopeComponent(project, longestLabelWidth, true)
    // Labels are aligned left; the separators and the interpreter row use a top gap of 8.
    panel = FormBuilder()
      .setAlignLabelOnRight(false)
      .addLabeledComponent(message("vitest.rc.configurationFile.label"), configPathTextFieldWithBrowseButton)
      .addSeparator(8)
      .addLabeledComponent(NodeJsInterpreterField.getLabelTextForComponent(), interpreterField, 8)
      .addLabeledComponent(message("rc.nodeOptions.label"), nodeOptionsEditor)
      .addLabeledComponent(message("vitest.rc.vitestPackageField.label"), vitestPackageField)
      .addLabeledComponent(message("rc.workingDirectory.label"), workingDirComponent)
      .addLabeledComponent(message("vitest.rc.vitestOptions.label"), vitestOptionsEditor)
      .addLabeledComponent(message("rc.environmentVariables.label"), envVarsComponent)
      .addSeparator(8)
      .addComponent(scopeComponent.component)
      .panel
  }

  override fun resetEditorFrom(runConfiguration: VitestRunConfiguration) {
    val settings = runConfiguration.settings
    configPathTextFieldWithBrowseButton.setTextAndAddToHistory(FileUtil.toSystemDependentName(settings.configFilePath))
    interpreterField.setInterpreterRef(settings.interpreterRef)
    nodeOptionsEditor.setText(settings.nodeOptions)
    // Takes the package from the configuration's getOrDetectVitestPackage rather than straight
    // from settings.
    vitestPackageField.selected = runConfiguration.getOrDetectVitestPackage()
    workingDirComponent.text = FileUtil.toSystemDependentName(settings.workingDir)
    vitestOptionsEditor.text = settings.vitestOptions
    envVarsComponent.data = settings.envData
    scopeComponent.resetEditorFrom(settings.scope)
  }

  override fun applyEditorTo(runConfiguration: VitestRunConfiguration) {
    // Settings are built fresh instead of being modified in place, so anything not set below comes
    // from the Builder's defaults.
    val builder = VitestRunSettings.Builder()
    // The text editor inside the history field may show a shortened path; getAbsolutePath expands
    // it back before it is stored.
    builder.setConfigFilePath(PathShortener.getAbsolutePath((configPathTextFieldWithBrowseButton.getChildComponent() as TextFieldWithHistory).getTextEditor()))
    builder.setInterpreterRef(interpreterField.getInterpreterRef())
    builder.setNodeOptions(nodeOptionsEditor.text)
    builder.setVitestPackage(vitestPackageField.selected)
    builder.setWorkingDir(PathShortener.getAbsolutePath(workingDirComponent.textField))
    builder.setVitestOptions(vitestOptionsEditor.getText())
    builder.setEnvData(envVarsComponent.data)
    builder.setScope(scopeComponent.getScope())

    runConfiguration.settings = builder.build()
  }

  override fun createEditor(): JComponent {
    return panel
  }

  companion object {

    private fun createVitestOptionsEditor(project: Project): TextFieldWithCompletion {
      val provider = VitestCliOptionsCompletionProvider()
      // Completion suggestions come from VitestCliOptionsCompletionProvider, and the field starts
      // empty with a placeholder hint.
      return TextFieldWithCompletion(project, provider, "", true, false, false).apply {
        setPlaceholder(message("vitest.rc.vitestOptions.emptyText"))
      }
    }

    private fun createConfigurationFileTextField(project: Project): TextFieldWithHistoryWithBrowseButton {
      val textFieldWithBrowseButton = TextFieldWithHistoryWithBrowseButton()
      PathShortener.enablePathShortening(
        (textFieldWithBrowseButton.getChildComponent() as TextFieldWithHistory).getTextEditor(),
        null
      )
      val textFieldWithHistory = textFieldWithBrowseButton.getChildComponent() as TextFieldWithHistory
      textFieldWithHistory.setHistorySize(-1)
      // A zero minimum and preferred width leaves the field's size to the form instead of to the
      // length of its text.
      textFieldWithHistory.setMinimumAndPreferredWidth(0)
      PathShortener.enablePathShortening(textFieldWithHistory.getTextEditor(), null)
      // The dropdown history is computed when it is expanded: each config file found in the
      // project is converted to system-dependent form, shown relative to the user home where it
      // lies under it, and the list is sorted.
      SwingHelper.addHistoryOnExpansion(textFieldWithHistory) {
        VitestConfig.listPossibleConfigFilesInProject(project)
          .map { FileUtil.toSystemDependentName(it.path) }
          .map { FileUtil.getLocationRelativeToUserHome(it, false) }
          .sorted()
      }
      // The browse dialog picks a single file and does not enter jar archives.
      SwingHelper.installFileCompletionAndBrowseDialog(
        project, textFieldWithBrowseButton,
        message("vitest.rc.configurationFile.title"),
        FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
      )
      return textFieldWithBrowseButton
    }

    private fun createWorkingDirComponent(project: Project): TextFieldWithBrowseButton {
      val textFieldWithBrowseButton = TextFieldWithBrowseButton()
      PathShortener.enablePathShortening(textFieldWithBrowseButton.getTextField(), null)
      // Completion and the browse dialog accept a single folder only.
      SwingHelper.installFileCompletionAndBrowseDialog(
        project, textFieldWithBrowseButton,
        message("rc.workingDirectory.browseDialogTitle"),
        FileChooserDescriptorFactory.createSingleFolderDescriptor()
      )
      return textFieldWithBrowseButton
    }
  }
}

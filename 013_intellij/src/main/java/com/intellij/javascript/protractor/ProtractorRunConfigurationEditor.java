package com.intellij.javascript.protractor;

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.util.ui.FormBuilder;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * Settings editor of a Protractor run configuration: the configuration file, the one setting a user chooses (the
 * interpreter is the project's).
 */
public class ProtractorRunConfigurationEditor extends SettingsEditor<ProtractorRunConfiguration> {
  private final TextFieldWithBrowseButton myConfigFileField;
  private final JPanel myPanel;

  public ProtractorRunConfigurationEditor(@NotNull Project project) {
    myConfigFileField = new TextFieldWithBrowseButton();
    myConfigFileField.addBrowseFolderListener("Select Protractor Configuration File", null, project,
                                              FileChooserDescriptorFactory.createSingleLocalFileDescriptor());
    myPanel = FormBuilder.createFormBuilder()
      .addLabeledComponent("Configuration file:", myConfigFileField)
      .getPanel();
  }

  @Override
  protected void resetEditorFrom(@NotNull ProtractorRunConfiguration configuration) {
    myConfigFileField.setText(configuration.getRunSettings().getConfigFileSystemDependentPath());
  }

  /** Only the configuration file is replaced; the rest of the settings stays as it was. */
  @Override
  protected void applyEditorTo(@NotNull ProtractorRunConfiguration configuration) {
    ProtractorRunSettings settings = configuration.getRunSettings();
    configuration.setRunSettings(settings.toBuilder().setConfigFilePath(myConfigFileField.getText().trim()).build());
  }

  @NotNull
  @Override
  protected JComponent createEditor() {
    return myPanel;
  }
}

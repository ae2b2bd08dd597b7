/*
 * Dialog for editing the project's Node interpreter path together with the Node options and
 * environment variables of the npm run configuration template. The constructor builds the three
 * fields, lays them out in a form, fills them from the stored settings, widens the interpreter
 * field and only then calls init(). Only the interpreter path is validated. Pressing OK writes all
 * three values back before the dialog closes.
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton;
import com.intellij.javascript.nodejs.NodeSettings;
import com.intellij.javascript.nodejs.NodeSettingsUtil;
import com.intellij.javascript.nodejs.NodeUIUtil;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunConfiguration;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunConfigurationEditor;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.RawCommandLineEditor;
import com.intellij.ui.TextFieldWithHistory;
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.SwingHelper;

import java.io.File;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NpmGlobalSettingsDialog extends DialogWrapper {
  private final TextFieldWithHistoryWithBrowseButton myNodeInterpreterTextFieldWithBrowseButton;
  private final RawCommandLineEditor myNodeOptionsEditor;
  private final EnvironmentVariablesTextFieldWithBrowseButton myEnvVarsComponent;
  private final JPanel myPanel;
  private final Project myProject;

  protected NpmGlobalSettingsDialog(@NotNull Project project) {
    super(project, false);
    myProject = project;

    setTitle("Npm Settings");

    // The interpreter field is a history text field with a browse button; doValidate relies on its
    // child component being a TextFieldWithHistory.
    myNodeInterpreterTextFieldWithBrowseButton = NodeUIUtil.createNodeInterpreterTextField(project);
    myNodeOptionsEditor = NpmRunConfigurationEditor.createNodeOptionsEditor();
    myEnvVarsComponent = new EnvironmentVariablesTextFieldWithBrowseButton();

    myPanel = FormBuilder.createFormBuilder()
      .setAlignLabelOnRight(false)
      .setHorizontalGap(10)
      .setVerticalGap(4)
      .addLabeledComponent(JSBundle.message("npm.rc.nodeInterpreter.label"), myNodeInterpreterTextFieldWithBrowseButton)
      .addLabeledComponent(JSBundle.message("npm.rc.nodeOptions.label"), myNodeOptionsEditor)
      .addLabeledComponent(JSBundle.message("npm.rc.environmentVariables.label"), myEnvVarsComponent)
      .getPanel();

    // Initial values come from two different stores: the interpreter from the project's Node
    // settings, options and environment from the npm run configuration template.
    NodeSettings settings = NodeSettingsUtil.getSettings(project);
    myNodeInterpreterTextFieldWithBrowseButton.setText(settings.getInterpreterPath());
    NpmRunSettings templateRunSettings = NpmRunConfiguration.getTemplateRunSettings(project);
    myNodeOptionsEditor.setText(templateRunSettings.getNodeOptions());
    myEnvVarsComponent.setData(templateRunSettings.getEnvData());
    // Sizing is done before init() so that the panel built by init() already uses the adjusted
    // width.
    configurePreferredWidth();

    // init() must run last, because DialogWrapper builds the dialog from createCenterPanel(),
    // which returns myPanel and so needs it to exist.
    init();
  }

  /**
   * Fits the interpreter field to its text, but never narrower than 300 pixels. For example, a
   * fitted width of 180 is raised to 300, while a fitted width of 450 stays 450.
   */
  private void configurePreferredWidth() {
    SwingHelper.setPreferredWidthToFitText(myNodeInterpreterTextFieldWithBrowseButton);
    int width = Math.max(myNodeInterpreterTextFieldWithBrowseButton.getPreferredSize().width, 300);
    SwingHelper.setPreferredWidth(myNodeInterpreterTextFieldWithBrowseButton, width);
  }

  @Override
  protected boolean postponeValidation() {
    return false;
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    return myPanel;
  }

  @Nullable
  @Override
  public JComponent getPreferredFocusedComponent() {
    return myNodeInterpreterTextFieldWithBrowseButton;
  }

  @Nullable
  @Override
  protected ValidationInfo doValidate() {
    String nodeInterpreterError = validateNodeInterpreter(myNodeInterpreterTextFieldWithBrowseButton.getText());
    if (nodeInterpreterError != null) {
      // The error is attached to the inner text editor rather than the whole browse-button
      // wrapper, so the highlight lands on the editable field.
      return new ValidationInfo(nodeInterpreterError, ((TextFieldWithHistory)myNodeInterpreterTextFieldWithBrowseButton.getChildComponent()).getTextEditor());
    }
    return null;
  }
  @Nullable
  private static String validateNodeInterpreter(@NotNull String nodeInterpreter) {
    if (StringUtil.isEmptyOrSpaces(nodeInterpreter)) {
      return "Please specify node interpreter";
    }
    File file = new File(nodeInterpreter);
    if (!file.isAbsolute() || !file.isFile()) {
      return "Please specify node interpreter correctly";
    }
    return null;
  }

  @Override
  protected void doOKAction() {
    // Values are stored before super.doOKAction() closes the dialog, so the settings are already
    // saved once it is gone.
    apply();
    super.doOKAction();
  }

  private void apply() {
    // The interpreter path is saved as typed; OK is only reachable after doValidate accepted it.
    NodeSettingsUtil.setInterpreterPath(myProject, myNodeInterpreterTextFieldWithBrowseButton.getText());
    NpmRunSettings templateRunSettings = NpmRunConfiguration.getTemplateRunSettings(myProject);
    // The builder starts from the current template, so every template setting except node options
    // and environment data keeps its stored value.
    NpmRunSettings.Builder builder = NpmRunSettings.builder(templateRunSettings);
    builder.setNodeOptions(myNodeOptionsEditor.getText());
    builder.setEnvData(myEnvVarsComponent.getData());
    NpmRunConfiguration.setTemplateRunSettings(myProject, builder.build());
  }
}

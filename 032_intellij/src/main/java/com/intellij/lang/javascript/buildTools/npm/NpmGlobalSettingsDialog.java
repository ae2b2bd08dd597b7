/*
 * Dialog that edits three project-wide npm template values: Node interpreter, Node options and
 * environment variables. The constructor lays the fields out in a form, fills them from the
 * current template run settings and finally calls init(). Validation runs as the user edits and
 * rejects an interpreter for which NodeJsLocalInterpreter reports an error. On OK the template is
 * read again, only these three values are replaced through a builder, and the result is written
 * back.
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunConfiguration;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunConfigurationEditor;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.RawCommandLineEditor;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.SwingHelper;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NpmGlobalSettingsDialog extends DialogWrapper {

  private final NodeJsInterpreterField myNodeInterpreterField;
  private final RawCommandLineEditor myNodeOptionsEditor;
  private final EnvironmentVariablesTextFieldWithBrowseButton myEnvVarsComponent;
  private final JPanel myPanel;
  private final Project myProject;

  protected NpmGlobalSettingsDialog(@NotNull Project project) {
    super(project, false);
    myProject = project;
    setTitle("Npm Settings");
    myNodeInterpreterField = new NodeJsInterpreterField(project, false);
    myNodeOptionsEditor = NpmRunConfigurationEditor.createNodeOptionsEditor();
    myEnvVarsComponent = new EnvironmentVariablesTextFieldWithBrowseButton();

    // Labels sit left of their fields, with 10 px horizontal and 4 px vertical gaps.
    myPanel = FormBuilder.createFormBuilder()
      .setAlignLabelOnRight(false)
      .setHorizontalGap(10)
      .setVerticalGap(4)
      .addLabeledComponent(JSBundle.message("npm.rc.nodeInterpreter.label"), myNodeInterpreterField)
      .addLabeledComponent(JSBundle.message("npm.rc.nodeOptions.label"), myNodeOptionsEditor)
      .addLabeledComponent(JSBundle.message("npm.rc.environmentVariables.label"), myEnvVarsComponent)
      .getPanel();

    // Fields start from the stored template, so opening and confirming without edits writes the
    // same values back.
    NpmRunSettings templateRunSettings = NpmRunConfiguration.getTemplateRunSettings(project);
    myNodeInterpreterField.setInterpreterRef(templateRunSettings.getInterpreterRef());
    myNodeOptionsEditor.setText(templateRunSettings.getNodeOptions());
    myEnvVarsComponent.setData(templateRunSettings.getEnvData());

    // Runs after the interpreter is set, so the width fits the text actually shown.
    configurePreferredWidth();

    // Must come last: DialogWrapper.init() calls createCenterPanel(), which returns myPanel and so
    // needs it built.
    init();
  }

  private void configurePreferredWidth() {
    myNodeInterpreterField.setPreferredWidthToFitText();
    // A minimum of 300 px scaled for the screen's DPI; fields whose fitted text is already wider
    // keep that width.
    int minWidth = JBUI.scale(300);
    if (myNodeInterpreterField.getPreferredSize().width < minWidth) {
      SwingHelper.setPreferredWidth(myNodeInterpreterField, minWidth);
    }
  }

  @Override
  protected boolean postponeValidation() {
    // Returning false makes validation start immediately instead of waiting for the first OK
    // press.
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
    return myNodeInterpreterField;
  }

  @Nullable
  @Override
  protected ValidationInfo doValidate() {
    // A null message means the interpreter is acceptable; an error is shown against the
    // interpreter field.
    String nodeInterpreterError = NodeJsLocalInterpreter.getErrorMessage(myNodeInterpreterField.getInterpreter());
    if (nodeInterpreterError != null) {
      return new ValidationInfo(nodeInterpreterError, myNodeInterpreterField);
    }
    return null;
  }

  @Override
  protected void doOKAction() {
    // Settings are saved before super.doOKAction() closes the dialog.
    apply();
    super.doOKAction();
  }

  private void apply() {
    // Re-reading the template, rather than reusing what the constructor loaded, keeps template
    // fields this dialog does not show as they currently are.
    NpmRunSettings templateRunSettings = NpmRunConfiguration.getTemplateRunSettings(myProject);
    NpmRunSettings.Builder builder = NpmRunSettings.builder(templateRunSettings);
    builder.setInterpreterRef(myNodeInterpreterField.getInterpreterRef());
    builder.setNodeOptions(myNodeOptionsEditor.getText());
    builder.setEnvData(myEnvVarsComponent.getData());
    NpmRunConfiguration.setTemplateRunSettings(myProject, builder.build());
  }
}

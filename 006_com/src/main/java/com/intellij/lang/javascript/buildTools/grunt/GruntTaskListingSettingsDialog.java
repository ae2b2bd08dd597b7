/*
 * Shows a modal dialog for the settings used when listing Grunt tasks: Node interpreter, Node
 * options, grunt-cli package and environment variables. The constructor builds the form and fills
 * it from the project's template Grunt run settings, plus the stored grunt-cli package for the
 * context Gruntfile. Validation runs while the user edits, checking the interpreter first and then
 * the package. On OK the package is stored through GruntUtil and the other three values are
 * written back into the template settings. GruntService reads these same values when it fetches
 * task structures.
 */
package com.intellij.lang.javascript.buildTools.grunt;

import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton;
import com.intellij.javascript.nodejs.interpreter.NodeInterpreterUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField;
import com.intellij.javascript.nodejs.util.NodePackageField;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntNonSharedSettings;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntRunConfiguration;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntRunConfigurationEditor;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntRunSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.RawCommandLineEditor;
import com.intellij.ui.scale.JBUIScale;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.SwingHelper;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GruntTaskListingSettingsDialog extends DialogWrapper {

  private final NodeJsInterpreterField myNodeInterpreterField;
  private final RawCommandLineEditor myNodeOptionsEditor;
  private final NodePackageField myGruntCliPackageField;
  private final EnvironmentVariablesTextFieldWithBrowseButton myEnvVarsComponent;
  private final JPanel myPanel;

  private final Project myProject;

  protected GruntTaskListingSettingsDialog(@NotNull Project project, @Nullable VirtualFile contextGruntfile) {
    // The second argument is DialogWrapper's canBeParent flag, set to false.
    super(project, false);
    myProject = project;
    setTitle("Grunt Settings");
    myNodeInterpreterField = new NodeJsInterpreterField(project, false);
    myNodeOptionsEditor = GruntRunConfigurationEditor.createNodeOptionsEditor();
    // The supplier gives the package field the context Gruntfile, which may be null, for locating
    // grunt-cli.
    myGruntCliPackageField = new NodePackageField(myNodeInterpreterField, GruntUtil.GRUNT, () -> contextGruntfile);
    myEnvVarsComponent = new EnvironmentVariablesTextFieldWithBrowseButton();
    myPanel = FormBuilder.createFormBuilder()
      .setAlignLabelOnRight(false)
      .setHorizontalGap(10)
      .setVerticalGap(4)
      .addLabeledComponent(JavaScriptBundle.message("grunt.rc.nodeInterpreter.label"), myNodeInterpreterField)
      .addLabeledComponent(JavaScriptBundle.message("grunt.rc.nodeOptions.label"), myNodeOptionsEditor)
      .addLabeledComponent(JavaScriptBundle.message("grunt.rc.gruntCliPackage.label"), myGruntCliPackageField)
      .addLabeledComponent(JavaScriptBundle.message("grunt.rc.environmentVariables.label"), myEnvVarsComponent)
      .addComponentFillVertically(new JPanel(), 0)
      .getPanel();

    // Initial values come from the template settings, the same source GruntService uses when
    // listing tasks.
    GruntRunSettings templateRunSettings = GruntRunConfiguration.getTemplateRunSettings(project);
    myNodeInterpreterField.setInterpreterRef(templateRunSettings.getInterpreterRef());

    NodeJsInterpreter nodeInterpreter = templateRunSettings.getInterpreterRef().resolve(project);
    // Resolving the interpreter here lets the stored grunt-cli package be looked up for this
    // interpreter and Gruntfile.
    GruntNonSharedSettings nonSharedSettings = GruntUtil.getGruntPackage(project, nodeInterpreter, contextGruntfile);
    myGruntCliPackageField.setSelected(nonSharedSettings.getGruntCliPackage());

    myNodeOptionsEditor.setText(templateRunSettings.getNodeOptions());
    myEnvVarsComponent.setData(templateRunSettings.getEnvData());

    configurePreferredWidth();

    // DialogWrapper's init builds the dialog from createCenterPanel, so it runs last, once the
    // panel and all fields are filled.
    init();
  }

  private void configurePreferredWidth() {
    myNodeInterpreterField.setPreferredWidthToFitText();
    myGruntCliPackageField.setPreferredWidthToFitText();
    // Widening is driven by the wider of the two fields but only applied to the interpreter field.
    // For example, if both prefer 250 pixels at 100% scale, the minimum of 300 is used; at 200%
    // scale the minimum becomes 600.
    int maxFieldWidth = Math.max(myNodeInterpreterField.getPreferredSize().width,
                                 myGruntCliPackageField.getPreferredSize().width);
    int minWidth = JBUIScale.scale(300);
    if (maxFieldWidth < minWidth) {
      SwingHelper.setPreferredWidth(myNodeInterpreterField, minWidth);
    }
  }

  @Override
  protected boolean postponeValidation() {
    // Returning false makes DialogWrapper validate as the user types instead of waiting for OK.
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
    // Interpreter errors are reported first and attached to the interpreter field; the package is
    // only checked once the interpreter is valid. Null means both passed and OK is allowed.
    String error = NodeInterpreterUtil.validateAndGetErrorMessage(myNodeInterpreterField.getInterpreter());
    if (error != null) {
      return new ValidationInfo(error, myNodeInterpreterField);
    }
    // The error message is phrased using the first package name GruntUtil.GRUNT declares.
    String errorMessage = myGruntCliPackageField.getSelected().getErrorMessage(GruntUtil.GRUNT.getPackageNames().get(0));
    if (errorMessage != null) {
      return new ValidationInfo(errorMessage, myGruntCliPackageField.getEditorComponent());
    }
    return null;
  }

  @Override
  protected void doOKAction() {
    // Settings are saved before super.doOKAction closes the dialog.
    apply();
    super.doOKAction();
  }

  private void apply() {
    // The grunt-cli package is stored apart from the template run settings, while the builder
    // starts from the current template so fields not edited here are kept.
    GruntUtil.setGruntPackage(myProject, myGruntCliPackageField.getSelected());
    GruntRunSettings templateSettings = GruntRunConfiguration.getTemplateRunSettings(myProject);
    GruntRunSettings.Builder builder = GruntRunSettings.builder(templateSettings);
    builder.setInterpreterRef(myNodeInterpreterField.getInterpreterRef());
    builder.setNodeOptions(myNodeOptionsEditor.getText());
    builder.setEnvData(myEnvVarsComponent.getData());
    GruntRunConfiguration.setTemplateRunSettings(myProject, builder.build());
  }
}

/*
 * Builds the settings form for a scope that runs one test file, made of a single labeled path
 * field. resetFrom fills the field from saved settings, and applyTo writes the expanded absolute
 * path into a settings builder. The static createTestFileTextField factory is also called by the
 * suite-or-test form, so changes to it affect that form's path field too.
 */
package com.intellij.javascript.jest.scope;

import com.intellij.execution.ui.CommonProgramParametersPanel;
import com.intellij.javascript.jest.JestRunSettings;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.ui.components.fields.ExtendableTextField;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.SwingHelper;
import com.intellij.webcore.ui.PathShortener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class JestTestFileScopeView extends JestScopeView {

  private final TextFieldWithBrowseButton myTestFileTextFieldWithBrowseButton;
  private final JPanel myPanel;

  public JestTestFileScopeView(@NotNull Project project) {
    myTestFileTextFieldWithBrowseButton = createTestFileTextField(project);
    myPanel = new FormBuilder()
      .setAlignLabelOnRight(false)
      .addLabeledComponent(JavaScriptBundle.message("rc.testRunScope.testFile.label"), myTestFileTextFieldWithBrowseButton)
      .getPanel();
  }

  @Override
  public @NotNull JComponent getComponent() {
    return myPanel;
  }

  @Override
  public void resetFrom(@NotNull JestRunSettings settings) {
    myTestFileTextFieldWithBrowseButton.setText(settings.getTestFileSystemDependentPath());
  }

  @Override
  public void applyTo(JestRunSettings.@NotNull Builder builder) {
    builder.setTestFilePath(PathShortener.getAbsolutePath(myTestFileTextFieldWithBrowseButton.getTextField()));
  }

  /**
   * Builds a path field with path shortening, file completion, a single-file browse dialog and,
   * when the text field allows it, macro support; each call makes a new field.
   */
  public static @NotNull TextFieldWithBrowseButton createTestFileTextField(@NotNull Project project) {
    TextFieldWithBrowseButton field = new TextFieldWithBrowseButton();
    // From here on the field can display shortened paths, so readers must use
    // PathShortener.getAbsolutePath to get the real path back, as applyTo does.
    PathShortener.enablePathShortening(field.getTextField(), null);
    SwingHelper.installFileCompletionAndBrowseDialog(
      project,
      field,
      JavaScriptBundle.message("rc.testRunScope.testFile.browseTitle"),
      FileChooserDescriptorFactory.createSingleFileDescriptor()
    );
    // Macro support needs an ExtendableTextField; if the text field is some other type, the cast
    // yields null and the field is returned without macros.
    ExtendableTextField extendableTextField = ObjectUtils.tryCast(field.getTextField(), ExtendableTextField.class);
    if (extendableTextField != null) {
      CommonProgramParametersPanel.addMacroSupport(extendableTextField);
    }
    return field;
  }
}

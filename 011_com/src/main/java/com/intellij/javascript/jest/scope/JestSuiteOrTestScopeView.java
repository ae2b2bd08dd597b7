/*
 * Builds the form shared by suite and test scopes: a test-file path field plus a full-name editor
 * for the suite or test names. The constructor creates both controls and lays them out with labels
 * on the left. resetFrom copies the path and names from saved settings into the controls, and
 * applyTo writes them back into a settings builder. Subclasses supply only the popup title and the
 * label for the name editor.
 */
package com.intellij.javascript.jest.scope;

import com.intellij.javascript.jest.JestRunSettings;
import com.intellij.javascript.testFramework.util.TestFullNameView;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.util.ui.FormBuilder;
import com.intellij.webcore.ui.PathShortener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public abstract class JestSuiteOrTestScopeView extends JestScopeView {

  private final TextFieldWithBrowseButton myTestFileTextFieldWithBrowseButton;
  private final TestFullNameView myTestNameView;
  private final JPanel myPanel;

  public JestSuiteOrTestScopeView(@NotNull Project project,
                                  @NotNull @NlsContexts.PopupTitle String fullTestNamePopupTitle,
                                  @NotNull @NlsContexts.Label String fullTestNameLabel) {
    // Reuses the file-scope factory, so this path field gets the same completion, browse dialog
    // and macro support as the file-only form.
    myTestFileTextFieldWithBrowseButton = JestTestFileScopeView.createTestFileTextField(project);
    myTestNameView = new TestFullNameView(fullTestNamePopupTitle);
    myPanel = new FormBuilder()
      .setAlignLabelOnRight(false)
      .addLabeledComponent(JavaScriptBundle.message("rc.testRunScope.testFile.label"), myTestFileTextFieldWithBrowseButton)
      .addLabeledComponent(fullTestNameLabel, myTestNameView.getComponent())
      .getPanel();
  }

  @Override
  public @NotNull JComponent getComponent() {
    return myPanel;
  }

  @Override
  public void resetFrom(@NotNull JestRunSettings settings) {
    myTestFileTextFieldWithBrowseButton.setText(settings.getTestFileSystemDependentPath());
    myTestNameView.setNames(settings.getTestNames());
  }

  @Override
  public void applyTo(JestRunSettings.@NotNull Builder builder) {
    // The field may display a shortened path, so it is expanded to an absolute path before it is
    // stored.
    builder.setTestFilePath(PathShortener.getAbsolutePath(myTestFileTextFieldWithBrowseButton.getTextField()));
    builder.setTestNames(myTestNameView.getNames());
  }
}

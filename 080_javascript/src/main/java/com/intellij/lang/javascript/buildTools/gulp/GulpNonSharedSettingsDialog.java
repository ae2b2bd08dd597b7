/*
 * Shows a modal dialog for editing the project's Node interpreter path and gulp package directory.
 * The constructor builds both fields, lays them out, fills them from the stored settings, sizes
 * them and then calls init(). Validation runs while the dialog is open: the interpreter must be an
 * absolute path to an existing file, and the package must be an absolute path to an existing
 * directory. Pressing OK writes both values back through the settings manager.
 */
package com.intellij.lang.javascript.buildTools.gulp;

import com.intellij.javascript.nodejs.NodeUIUtil;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpNonSharedSettings;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpNonSharedSettingsManager;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpRunConfigurationEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.TextFieldWithHistory;
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.ReadonlyFieldWithHistoryWithBrowseButton;
import com.intellij.util.ui.SwingHelper;

import java.io.File;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GulpNonSharedSettingsDialog extends DialogWrapper {

  private final ReadonlyFieldWithHistoryWithBrowseButton myNodeInterpreterTextFieldWithBrowseButton;
  private final TextFieldWithHistoryWithBrowseButton myGulpPackageTextFieldWithBrowseButton;

  private final JPanel myPanel;

  private final Project myProject;

  /**
   * Every field must be assigned before init(), because init() asks createCenterPanel() for
   * myPanel.
   */
  protected GulpNonSharedSettingsDialog(@NotNull Project project) {
    super(project, false);
    myProject = project;

    setTitle("Gulp Settings");

    myNodeInterpreterTextFieldWithBrowseButton = NodeUIUtil.createNodeInterpreterTextField(project);
    myGulpPackageTextFieldWithBrowseButton = GulpRunConfigurationEditor.createGulpPackageDirTextFieldWithBrowseButton(project, null);

    myPanel = FormBuilder.createFormBuilder()
      .setAlignLabelOnRight(false)
      .setHorizontalGap(10)
      .setVerticalGap(4)
      .addLabeledComponent(JSBundle.message("gulp.rc.nodeInterpreter.label"), myNodeInterpreterTextFieldWithBrowseButton.getComponent())
      .addLabeledComponent(JSBundle.message("gulp.rc.gulpPackage.label"), myGulpPackageTextFieldWithBrowseButton)
      .getPanel();

    // Loads the stored values. The package path goes into the field's history only when it is
    // non-empty.
    GulpNonSharedSettings settings = GulpNonSharedSettingsManager.getInstance(project).get();
    myNodeInterpreterTextFieldWithBrowseButton.set(settings.getNodeInterpreterPath());
    setTextAndAddToHistory((TextFieldWithHistory)myGulpPackageTextFieldWithBrowseButton.getChildComponent(), settings.getGulpPackageDirPath());

    configurePreferredWidth();

    init();
  }

  /**
   * Both fields first fit their text, then the interpreter field is widened to the larger of the
   * two widths, with a floor of 300 pixels. For example, preferred widths of 250 and 180 give 250,
   * which is then raised to 300. The package field keeps its own fit-text width.
   */
  private void configurePreferredWidth() {
    myNodeInterpreterTextFieldWithBrowseButton.setPreferredWidthToFitText();
    SwingHelper.setPreferredWidthToFitText(myGulpPackageTextFieldWithBrowseButton);

    int width = Math.max(myNodeInterpreterTextFieldWithBrowseButton.getComponent().getPreferredSize().width, myGulpPackageTextFieldWithBrowseButton.getPreferredSize().width);
    width = Math.max(width, 300);

    SwingHelper.setPreferredWidth(myNodeInterpreterTextFieldWithBrowseButton.getComponent(), width);
  }

  @Override
  protected boolean postponeValidation() {
    return false;
  }

  /**
   * Empty text is still set, but it is not added, so the history never gains a blank entry.
   */
  private static void setTextAndAddToHistory(@NotNull TextFieldWithHistory textFieldWithHistory, @NotNull String text) {
    textFieldWithHistory.setText(text);
    if (!text.isEmpty()) {
      textFieldWithHistory.addCurrentTextToHistory();
    }
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    return myPanel;
  }

  @Nullable
  @Override
  protected ValidationInfo doValidate() {
    String nodeInterpreterError = validateNodeInterpreter(myNodeInterpreterTextFieldWithBrowseButton.get());
    if (nodeInterpreterError != null) {
      return new ValidationInfo(nodeInterpreterError, myNodeInterpreterTextFieldWithBrowseButton.getComponent());
    }

    String gulpPackageError = validateGulpPackage(myGulpPackageTextFieldWithBrowseButton.getText());
    if (gulpPackageError != null) {
      return new ValidationInfo(gulpPackageError, ((TextFieldWithHistory)myGulpPackageTextFieldWithBrowseButton.getChildComponent()).getTextEditor());
    }

    return null;
  }

  @Nullable
  private static String validateNodeInterpreter(@NotNull String nodeInterpreter) {
    if (StringUtil.isEmptyOrSpaces(nodeInterpreter)) {
      return "Please specify node interpreter";
    }

    // A relative value such as "node" fails here even if such a file exists, because isAbsolute()
    // is false.
    File file = new File(nodeInterpreter);
    if (!(file.isAbsolute() && file.isFile())) {
      return "Please specify node interpreter correctly";
    }

    return null;
  }

  @Nullable
  private static String validateGulpPackage(@NotNull String gulpPackageDir) {
    if (StringUtil.isEmptyOrSpaces(gulpPackageDir)) {
      return "Please specify gulp package";
    }

    // The value must name an existing directory. A path to a regular file fails isDirectory().
    File file = new File(gulpPackageDir);
    if (!(file.isAbsolute() && file.isDirectory())) {
      return "Please specify gulp package correctly";
    }

    return null;
  }

  @Override
  protected void doOKAction() {
    // Stores the raw text of both fields without trimming, then lets the base class close the
    // dialog.
    GulpNonSharedSettingsManager.getInstance(myProject).set(myNodeInterpreterTextFieldWithBrowseButton.get(), myGulpPackageTextFieldWithBrowseButton.getText());
    super.doOKAction();
  }

}

/*
 * Provides a settings dialog for the Node interpreter path, Node options and gulp package
 * directory. The constructor builds the three fields, lays them out in a form, and fills them from
 * the project's non-shared gulp settings and from the node options of the template gulp run
 * configuration. It then sizes the fields and calls init(). Validation runs from the start and
 * checks that the interpreter is an absolute path to an existing file and that the gulp package is
 * an absolute path to an existing directory. On OK, the interpreter and package paths go back to
 * the non-shared settings manager, and the node options are written into the template run
 * settings.
 */
package com.intellij.lang.javascript.buildTools.gulp;

import com.intellij.javascript.nodejs.NodeUIUtil;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpNonSharedSettings;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpNonSharedSettingsManager;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpRunConfiguration;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpRunConfigurationEditor;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpRunSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.RawCommandLineEditor;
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

public class GulpTasksFetchSettingsDialog extends DialogWrapper {
  private final ReadonlyFieldWithHistoryWithBrowseButton myNodeInterpreterTextFieldWithBrowseButton;
  private final RawCommandLineEditor myNodeOptionsEditor;
  private final TextFieldWithHistoryWithBrowseButton myGulpPackageTextFieldWithBrowseButton;
  private final JPanel myPanel;
  private final Project myProject;

  /**
   * contextGulpfile may be null and is only handed to the gulp package field factory. init() must
   * stay last, because DialogWrapper asks createCenterPanel for the panel during init, and myPanel
   * has to be built and filled by then.
   */
  protected GulpTasksFetchSettingsDialog(@NotNull final Project project, @Nullable final VirtualFile contextGulpfile) {
    super(project, false);
    myProject = project;
    setTitle("Gulp Settings");

    myNodeInterpreterTextFieldWithBrowseButton = NodeUIUtil.createNodeInterpreterTextField(project);
    myNodeOptionsEditor = GulpRunConfigurationEditor.createNodeOptionsEditor();
    myGulpPackageTextFieldWithBrowseButton = GulpRunConfigurationEditor.createGulpPackageDirTextFieldWithBrowseButton(project, contextGulpfile);

    myPanel = FormBuilder.createFormBuilder()
      .setAlignLabelOnRight(false)
      .setHorizontalGap(10)
      .setVerticalGap(4)
      .addLabeledComponent(JSBundle.message("gulp.rc.nodeInterpreter.label"), myNodeInterpreterTextFieldWithBrowseButton.getComponent())
      .addLabeledComponent(JSBundle.message("gulp.rc.nodeOptions.label"), myNodeOptionsEditor)
      .addLabeledComponent(JSBundle.message("gulp.rc.gulpPackage.label"), myGulpPackageTextFieldWithBrowseButton)
      .getPanel();

    // The settings are read once here, so edits in the dialog are persisted only by doOKAction and
    // are dropped on cancel.
    final GulpNonSharedSettings settings = GulpNonSharedSettingsManager.getInstance(project).get();
    myNodeInterpreterTextFieldWithBrowseButton.set(settings.getNodeInterpreterPath());
    myNodeOptionsEditor.setText(loadNodeOptions(project));
    // The cast relies on the gulp package field wrapping a TextFieldWithHistory, and doValidate
    // makes the same assumption.
    setTextAndAddToHistory((TextFieldWithHistory)myGulpPackageTextFieldWithBrowseButton.getChildComponent(), settings.getGulpPackageDirPath());
    configurePreferredWidth();

    init();
  }

  /**
   * Fits both fields to their text, then widens the interpreter field to the larger of the two
   * widths but never below 300. For example, widths of 220 and 410 give 410, and 150 and 120 give
   * 300. The gulp package field keeps its own fitted width.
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
   * An empty value is set but kept out of the history, so the history drop-down gets no blank
   * entry.
   */
  private static void setTextAndAddToHistory(@NotNull TextFieldWithHistory textFieldWithHistory, @NotNull final String text) {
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
    final String nodeInterpreterError = validateNodeInterpreter(myNodeInterpreterTextFieldWithBrowseButton.get());
    if (nodeInterpreterError != null) {
      return new ValidationInfo(nodeInterpreterError, myNodeInterpreterTextFieldWithBrowseButton.getComponent());
    }
    final String gulpPackageError = validateGulpPackage(myGulpPackageTextFieldWithBrowseButton.getText());
    if (gulpPackageError != null) {
      // The error is attached to the inner text editor of the gulp package field, not to the outer
      // component with the browse button.
      return new ValidationInfo(gulpPackageError, ((TextFieldWithHistory)myGulpPackageTextFieldWithBrowseButton.getChildComponent()).getTextEditor());
    }
    return null;
  }

  @Nullable
  private static String validateNodeInterpreter(@NotNull final String nodeInterpreter) {
    if (StringUtil.isEmptyOrSpaces(nodeInterpreter)) {
      return "Please specify node interpreter";
    }
    final File file = new File(nodeInterpreter);
    return file.isAbsolute() && file.isFile() ? null : "Please specify node interpreter correctly";
  }

  @Nullable
  private static String validateGulpPackage(@NotNull final String gulpPackageDir) {
    if (StringUtil.isEmptyOrSpaces(gulpPackageDir)) {
      return "Please specify gulp package";
    }
    final File file = new File(gulpPackageDir);
    return file.isAbsolute() && file.isDirectory() ? null : "Please specify gulp package correctly";
  }

  @Override
  protected void doOKAction() {
    GulpNonSharedSettingsManager.getInstance(myProject).set(
      myNodeInterpreterTextFieldWithBrowseButton.get(), myGulpPackageTextFieldWithBrowseButton.getText()
    );
    saveNodeOptions(myProject, myNodeOptionsEditor.getText());
    super.doOKAction();
  }

  @NotNull
  private static String loadNodeOptions(@NotNull final Project project) {
    final GulpRunSettings runSettings = GulpRunConfiguration.getTemplateRunSettings(project);
    return runSettings != null ? runSettings.getNodeOptions() : "";
  }

  /**
   * The template settings are copied through a builder so that only the node options change, and
   * the result replaces the template's settings. Without a template nothing is saved.
   */
  private static void saveNodeOptions(@NotNull final Project project, @NotNull final String nodeOptions) {
    final GulpRunSettings runSettings = GulpRunConfiguration.getTemplateRunSettings(project);
    if (runSettings != null) {
      final GulpRunSettings.Builder builder = new GulpRunSettings.Builder(runSettings);
      builder.setNodeOptions(nodeOptions);
      GulpRunConfiguration.setTemplateRunSettings(project, builder.build());
    }
  }
}

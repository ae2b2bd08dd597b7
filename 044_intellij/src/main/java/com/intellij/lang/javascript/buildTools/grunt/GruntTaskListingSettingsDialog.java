/*
 * A modal dialog for editing the Node interpreter path, Node options and grunt-cli package
 * directory used when listing Grunt tasks. The constructor builds the three fields into a form. It
 * fills both paths from the non-shared settings for the given Gruntfile and the options from the
 * project's template Grunt run settings. Validation checks the interpreter first, then the package
 * directory, and reports only the first failure. On OK the paths go back to the non-shared
 * settings manager, and the options are written into a rebuilt template before the dialog closes.
 */
package com.intellij.lang.javascript.buildTools.grunt;

import com.intellij.javascript.nodejs.NodeUIUtil;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntNonSharedSettings;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntNonSharedSettingsManager;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntRunConfiguration;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntRunConfigurationEditor;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntRunSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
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

public class GruntTaskListingSettingsDialog extends DialogWrapper {
  private final TextFieldWithHistoryWithBrowseButton myNodeInterpreterTextFieldWithBrowseButton;
  private final RawCommandLineEditor myNodeOptionsEditor;
  private final TextFieldWithHistoryWithBrowseButton myGruntCliPackageTextFieldWithBrowseButton;
  private final JPanel myPanel;
  private final Project myProject;

  protected GruntTaskListingSettingsDialog(@NotNull Project project, @Nullable VirtualFile contextGruntfile) {
    super(project, false);
    myProject = project;
    setTitle("Grunt Settings");
    myNodeInterpreterTextFieldWithBrowseButton = NodeUIUtil.createNodeInterpreterTextField(project);
    myNodeOptionsEditor = GruntRunConfigurationEditor.createNodeOptionsEditor();
    // The package directory field is given the interpreter field's text editor and the context
    // Gruntfile, tying the two fields together at creation.
    myGruntCliPackageTextFieldWithBrowseButton = GruntRunConfigurationEditor.createGruntPackageDirTextFieldWithBrowseButton(
      project,
      myNodeInterpreterTextFieldWithBrowseButton.getChildComponent().getTextEditor(),
      contextGruntfile
    );
    myPanel = FormBuilder
      .createFormBuilder()
      .setAlignLabelOnRight(false)
      .setHorizontalGap(10)
      .setVerticalGap(4)
      .addLabeledComponent(JSBundle.message("grunt.rc.nodeInterpreter.label"), myNodeInterpreterTextFieldWithBrowseButton)
      .addLabeledComponent(JSBundle.message("grunt.rc.nodeOptions.label"), myNodeOptionsEditor)
      .addLabeledComponent(JSBundle.message("grunt.rc.gruntCliPackage.label"), myGruntCliPackageTextFieldWithBrowseButton)
      .getPanel();
    // The context Gruntfile may be null and is passed on unchanged to choose which stored settings
    // to show.
    GruntNonSharedSettings settings = GruntNonSharedSettingsManager.getInstance(project).get(contextGruntfile);
    setTextAndAddToHistory(myNodeInterpreterTextFieldWithBrowseButton.getChildComponent(), settings.getNodeInterpreterPath());
    myNodeOptionsEditor.setText(loadNodeOptions(project));
    setTextAndAddToHistory(myGruntCliPackageTextFieldWithBrowseButton.getChildComponent(), settings.getGruntCliPackageDirPath());
    configurePreferredWidth();
    // init() comes last because it builds the dialog from createCenterPanel, which returns the
    // panel assembled above.
    init();
  }

  /**
   * Both path fields get one shared width: the larger of their text-fitting widths, but at least
   * 300. For example, fitted widths of 240 and 410 give 410 to both, while 120 and 180 give 300.
   */
  private void configurePreferredWidth() {
    SwingHelper.setPreferredWidthToFitText(myNodeInterpreterTextFieldWithBrowseButton);
    SwingHelper.setPreferredWidthToFitText(myGruntCliPackageTextFieldWithBrowseButton);
    int width = Math.max(myNodeInterpreterTextFieldWithBrowseButton.getPreferredSize().width, myGruntCliPackageTextFieldWithBrowseButton.getPreferredSize().width);
    width = Math.max(width, 300);
    SwingHelper.setPreferredWidth(myNodeInterpreterTextFieldWithBrowseButton, width);
    SwingHelper.setPreferredWidth(myGruntCliPackageTextFieldWithBrowseButton, width);
  }

  @Override
  protected boolean postponeValidation() {
    // Returning false makes validation run while the user edits, instead of waiting for the OK
    // click.
    return false;
  }

  /**
   * Empty text is still shown but never added to the history, so blank values do not appear among
   * the remembered entries.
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
  public JComponent getPreferredFocusedComponent() {
    return myNodeInterpreterTextFieldWithBrowseButton;
  }

  @Nullable
  @Override
  protected ValidationInfo doValidate() {
    // The interpreter is checked before the package directory, and the error is attached to that
    // field's text editor so the right field is marked.
    String nodeInterpreterError = validateNodeInterpreter(myNodeInterpreterTextFieldWithBrowseButton.getText());
    if (nodeInterpreterError != null) {
      return new ValidationInfo(nodeInterpreterError, myNodeInterpreterTextFieldWithBrowseButton.getChildComponent().getTextEditor());
    }
    String gruntCliPackageError = validateGruntCliPackage(myGruntCliPackageTextFieldWithBrowseButton.getText());
    if (gruntCliPackageError != null) {
      return new ValidationInfo(gruntCliPackageError, myGruntCliPackageTextFieldWithBrowseButton.getChildComponent().getTextEditor());
    }
    return null;
  }

  @Nullable
  private static String validateNodeInterpreter(@NotNull String nodeInterpreter) {
    if (StringUtil.isEmptyOrSpaces(nodeInterpreter)) {
      return "Please specify node interpreter";
    } else {
      File file = new File(nodeInterpreter);
      // Relative paths are rejected even when they resolve to a real file, so a bare "node" fails;
      // the path must also be a regular file, not a directory.
      if (!file.isAbsolute() || !file.isFile()) {
        return "Please specify node interpreter correctly";
      }
      return null;
    }
  }

  @Nullable
  private static String validateGruntCliPackage(@NotNull String gruntCliPackageDir) {
    if (StringUtil.isEmptyOrSpaces(gruntCliPackageDir)) {
      return "Please specify grunt-cli package";
    } else {
      File file = new File(gruntCliPackageDir);
      // Same rule as for the interpreter, except the path must name an existing directory rather
      // than a file.
      if (!file.isAbsolute() || !file.isDirectory()) {
        return "Please specify grunt-cli package correctly";
      }
      return null;
    }
  }

  @Override
  protected void doOKAction() {
    // Both settings are stored before super.doOKAction(), which closes the dialog.
    GruntNonSharedSettingsManager.getInstance(myProject).set(myNodeInterpreterTextFieldWithBrowseButton.getText(), myGruntCliPackageTextFieldWithBrowseButton.getText());
    saveNodeOptions(myProject, myNodeOptionsEditor.getText());
    super.doOKAction();
  }

  @NotNull
  private static String loadNodeOptions(@NotNull Project project) {
    GruntRunSettings runSettings = GruntRunConfiguration.getTemplateRunSettings(project);
    // If the project has no template run settings, the options editor starts empty.
    return runSettings != null ? runSettings.getNodeOptions() : "";
  }

  /**
   * The template is copied into a builder so only the Node options change and its other settings
   * carry over. If no template exists, nothing is saved.
   */
  private static void saveNodeOptions(@NotNull Project project, @NotNull String nodeOptions) {
    GruntRunSettings runSettings = GruntRunConfiguration.getTemplateRunSettings(project);
    if (runSettings != null) {
      GruntRunSettings.Builder builder = new GruntRunSettings.Builder(runSettings);
      builder.setNodeOptions(nodeOptions);
      GruntRunConfiguration.setTemplateRunSettings(project, builder.build());
    }
  }
}

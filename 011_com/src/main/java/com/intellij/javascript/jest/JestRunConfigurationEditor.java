/*
 * Provides the Swing form for editing a Jest run configuration. The constructor builds every field
 * and lays them out with FormBuilder. resetEditorFrom copies a configuration's JestRunSettings
 * into the fields, and applyEditorTo reads them back into a fresh settings object through
 * JestRunSettings.Builder. The working directory field drives two others: the Jest package lookup
 * resolves against it, and each edit to it refreshes the grey hint in the configuration file field
 * with the inferred default config file. Path fields show shortened paths and are expanded back to
 * absolute paths on apply.
 */
package com.intellij.javascript.jest;

import com.intellij.execution.actions.RunConfigurationProducer;
import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField;
import com.intellij.javascript.nodejs.util.NodePackageField;
import com.intellij.javascript.testing.runScope.JsTestRunScopeComponent;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.options.ex.SingleConfigurableEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.PopupMenuListenerAdapter;
import com.intellij.ui.RawCommandLineEditor;
import com.intellij.ui.TextFieldWithHistory;
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.ComponentWithEmptyText;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.SwingHelper;
import com.intellij.util.ui.UIUtil;
import com.intellij.webcore.ui.PathShortener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.plaf.basic.BasicComboBoxEditor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JestRunConfigurationEditor extends SettingsEditor<JestRunConfiguration> {
  /**
   * Combo box for the Jest config file; its history holds candidate config files plus at most one
   * path the user typed.
   */
  private final TextFieldWithHistoryWithBrowseButton myConfigPathTextFieldWithBrowseButton;
  private final NodeJsInterpreterField myInterpreterField;
  private final RawCommandLineEditor myNodeOptionsEditor;
  private final NodePackageField myJestPackageField;
  private final TextFieldWithBrowseButton myWorkingDirComponent;
  private final RawCommandLineEditor myJestOptionsEditor;
  private final EnvironmentVariablesTextFieldWithBrowseButton myEnvVarsComponent;
  private final JsTestRunScopeComponent myScopeComponent;
  private final JPanel myPanel;

  public JestRunConfigurationEditor(@NotNull final Project project) {
    myInterpreterField = new NodeJsInterpreterField(project);
    myNodeOptionsEditor = new RawCommandLineEditor().withMonospaced(false);
    // Must be created before the config file field, which subscribes to this field's document to
    // update its hint.
    myWorkingDirComponent = createWorkingDirComponent(project);
    myConfigPathTextFieldWithBrowseButton = createConfigurationFileTextField(project, myWorkingDirComponent.getTextField());
    PathShortener.enablePathShortening(((TextFieldWithHistory)myConfigPathTextFieldWithBrowseButton.getChildComponent()).getTextEditor(), null);
    // Shortened display text is expanded again with PathShortener.getAbsolutePath in applyEditorTo
    // and in the package-field supplier below.
    PathShortener.enablePathShortening(myWorkingDirComponent.getTextField(), null);
    myJestPackageField = new NodePackageField(
      myInterpreterField,
      JestUtil.PKG_DESCRIPTOR,
      () -> {
        // Evaluated on each call, so the package lookup follows the current working directory
        // text; an empty text gives null rather than a lookup of an empty path.
        String text = PathShortener.getAbsolutePath(myWorkingDirComponent.getTextField());
        return !text.isEmpty() ? LocalFileSystem.getInstance().findFileByPath(text) : null;
      }
    );
    myJestOptionsEditor = createJestOptionsEditor();
    myEnvVarsComponent = new EnvironmentVariablesTextFieldWithBrowseButton();

    // The environment variables label's preferred width is handed to the scope component so its
    // own labels line up with this width.
    final int longestLabelWidth = new JLabel(UIUtil.removeMnemonic(JavaScriptBundle.message("rc.environmentVariables.label")))
      .getPreferredSize().width;
    myScopeComponent = new JsTestRunScopeComponent(project, longestLabelWidth, false);
    myPanel = new FormBuilder()
      .setAlignLabelOnRight(false)
      .addLabeledComponent(JavaScriptBundle.message("jest.rc.configurationFile.label"), myConfigPathTextFieldWithBrowseButton)
      .addSeparator(8)
      .addLabeledComponent(NodeJsInterpreterField.getLabelTextForComponent(), myInterpreterField, 8)
      .addLabeledComponent(JavaScriptBundle.message("rc.nodeOptions.label"), myNodeOptionsEditor)
      .addLabeledComponent(JavaScriptBundle.message("jest.rc.jestPackageField.label"), myJestPackageField)
      .addLabeledComponent(JavaScriptBundle.message("rc.workingDirectory.label"), myWorkingDirComponent)
      .addLabeledComponent(JavaScriptBundle.message("jest.rc.jestOptions.label"), myJestOptionsEditor)
      .addLabeledComponent(JavaScriptBundle.message("rc.environmentVariables.label"), myEnvVarsComponent)
      .addSeparator(8)
      .addComponent(myScopeComponent.getComponent())
      .getPanel();
  }

  @NotNull
  private static RawCommandLineEditor createJestOptionsEditor() {
    RawCommandLineEditor editor = new RawCommandLineEditor().withMonospaced(false);
    JTextField field = editor.getTextField();
    // The hint is set only when the text field supports empty text; otherwise the editor is
    // returned without one.
    if (field instanceof ComponentWithEmptyText) {
      ((ComponentWithEmptyText)field).getEmptyText().setText(JavaScriptBundle.message("jest.rc.jestOptions.emptyText"));
    }
    return editor;
  }

  @NotNull
  private static TextFieldWithHistoryWithBrowseButton createConfigurationFileTextField(@NotNull final Project project,
                                                                                      @NotNull final JTextField workingDir) {
    TextFieldWithHistoryWithBrowseButton textFieldWithHistoryWithBrowseButton = new TextFieldWithHistoryWithBrowseButton();
    TextFieldWithHistory textFieldWithHistory = (TextFieldWithHistory)textFieldWithHistoryWithBrowseButton.getChildComponent();
    textFieldWithHistory.setHistorySize(-1);
    textFieldWithHistory.setMinimumAndPreferredWidth(0);
    PathShortener.enablePathShortening(textFieldWithHistory.getTextEditor(), null);
    // History is filled lazily when the popup opens. Each candidate config file is converted to a
    // system-dependent path, shown relative to the user home where possible, and the list is
    // sorted.
    SwingHelper.addHistoryOnExpansion(textFieldWithHistory, () -> {
      List<VirtualFile> newFiles = JestUtil.listPossibleConfigFilesInProject(project);
      List<String> newFilePaths = ContainerUtil.map(newFiles, file -> {
        String path = FileUtil.toSystemDependentName(file.getPath());
        return FileUtil.getLocationRelativeToUserHome(path, false);
      });
      Collections.sort(newFilePaths);
      return newFilePaths;
    });
    SwingHelper.installFileCompletionAndBrowseDialog(
      project, textFieldWithHistoryWithBrowseButton, JavaScriptBundle.message("jest.rc.configurationFile.title"),
      FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
    );
    // ensure that user typed text is remembered in the combobox
    textFieldWithHistory.addPopupMenuListener(new PopupMenuListenerAdapter() {
      // The one typed entry this listener injected into the history, kept so it can be removed
      // again once the text changes.
      private String myLastAddedText;

      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        String currentText = textFieldWithHistory.getText();
        // Null text or text already handled on the previous opening leaves the history untouched.
        if (currentText == null || currentText.equals(myLastAddedText)) {
          return;
        }
        // Example: history [a, b] and typed c gives {a, b, c} with c remembered. Typing d next
        // removes c and adds d. If the typed text is already a history item, nothing is added and
        // the remembered entry is cleared.
        List<String> oldHistory = textFieldWithHistory.getHistory();
        Set<String> newHistory = new HashSet<>(oldHistory);
        newHistory.remove(myLastAddedText);
        myLastAddedText = null;
        if (!oldHistory.contains(currentText)) {
          newHistory.add(currentText);
          myLastAddedText = currentText;
        }
        // The HashSet loses order, so the result is re-sorted. It is compared with the old history
        // so that setHistory runs only on a real change.
        List<String> result = new ArrayList<>(newHistory);
        Collections.sort(result);
        if (!result.equals(oldHistory)) {
          textFieldWithHistory.setHistory(result);
          // Re-selects the typed text after the item list is replaced, so the field keeps showing
          // what the user entered.
          textFieldWithHistory.setSelectedItem(currentText);
        }
      }
    });
    ((TextFieldWithHistory)textFieldWithHistoryWithBrowseButton.getChildComponent()).setEditor(new BasicComboBoxEditor() {
      @Override
      protected JTextField createEditorComponent() {
        JBTextField field = new JBTextField();
        // Each working directory edit recomputes the hint. When nothing is inferred, the path is
        // empty and the hint is cleared; otherwise the path is shown relative to the user home
        // where possible.
        workingDir.getDocument().addDocumentListener(new DocumentAdapter() {
          @Override
          protected void textChanged(@NotNull DocumentEvent e) {
            VirtualFile file = inferJestConfigByWorkingDir(project, PathShortener.getAbsolutePath(workingDir));
            String path = FileUtil.toSystemDependentName(StringUtil.notNullize(file != null ? file.getPath() : null));
            if (!path.isEmpty()) {
              path = FileUtil.getLocationRelativeToUserHome(path, false);
            }
            field.getEmptyText().setText(path);
          }
        });
        return field;
      }
    });
    return textFieldWithHistoryWithBrowseButton;
  }

  @Nullable
  private static VirtualFile inferJestConfigByWorkingDir(@NotNull Project project,
                                                         @NotNull String workingDirectory) {
    // An empty path, an unknown path, or a path to a plain file yields no inferred config.
    if (workingDirectory.isEmpty()) {
      return null;
    }
    VirtualFile workingDir = LocalFileSystem.getInstance().findFileByPath(workingDirectory);
    if (workingDir == null || !workingDir.isDirectory()) {
      return null;
    }
    // The producer maps the entered directory to the working directory it would choose itself, and
    // the default config file is looked up there. Null is returned if that directory cannot be
    // found.
    JestRunConfigurationProducer producer = RunConfigurationProducer.getInstance(JestRunConfigurationProducer.class);
    VirtualFile guessedWorkingDir = LocalFileSystem.getInstance().findFileByPath(producer.guessWorkingDir(project, workingDir));
    return guessedWorkingDir != null ? JestRunConfigurationProducer.findDefaultConfigFile(guessedWorkingDir) : null;
  }

  @NotNull
  private static TextFieldWithBrowseButton createWorkingDirComponent(@NotNull Project project) {
    TextFieldWithBrowseButton textFieldWithBrowseButton = new TextFieldWithBrowseButton();
    SwingHelper.installFileCompletionAndBrowseDialog(
      project, textFieldWithBrowseButton, JavaScriptBundle.message("rc.workingDirectory.browseDialogTitle"),
      FileChooserDescriptorFactory.createSingleFolderDescriptor()
    );
    return textFieldWithBrowseButton;
  }

  @Override
  protected void resetEditorFrom(@NotNull final JestRunConfiguration runConfiguration) {
    final JestRunSettings runSettings = runConfiguration.getRunSettings();
    // Adds the stored path to the combo history as well, so it stays selectable after other
    // entries are chosen.
    myConfigPathTextFieldWithBrowseButton.setTextAndAddToHistory(runSettings.getConfigFileSystemDependentPath());
    myInterpreterField.setInterpreterRef(runSettings.getInterpreterRef());
    myNodeOptionsEditor.setText(runSettings.getNodeOptions());
    myJestPackageField.setSelected(runConfiguration.getJestPackage());
    myWorkingDirComponent.setText(runSettings.getWorkingDirSystemDependentPath());
    myJestOptionsEditor.setText(runSettings.getJestOptions());
    myEnvVarsComponent.setData(runSettings.getEnvData());
    myScopeComponent.resetEditorFrom(runSettings.getScope());
    // Runs last, after every field holds its new text, because the widths are fitted to that text.
    updatePreferredWidth();
  }

  private void updatePreferredWidth() {
    // Resizing happens only when the editor sits in a SingleConfigurableEditor dialog; in other
    // hosts the preferred widths stay unchanged.
    DialogWrapper dialogWrapper = DialogWrapper.findInstance(myPanel);
    if (dialogWrapper instanceof SingleConfigurableEditor) {
      myInterpreterField.setPreferredWidthToFitText();
      myJestPackageField.setPreferredWidthToFitText();
      SwingHelper.setPreferredWidthToFitText(myConfigPathTextFieldWithBrowseButton);
      // Deferred so that the dialog is resized after the new preferred widths take effect. The
      // panel's modality state lets the task run while the modal dialog is open.
      ApplicationManager.getApplication().invokeLater(
        () -> SwingHelper.adjustDialogSizeToFitPreferredSize(dialogWrapper),
        ModalityState.stateForComponent(myPanel)
      );
    }
  }

  @Override
  protected void applyEditorTo(@NotNull final JestRunConfiguration runConfiguration) throws ConfigurationException {
    final JestRunSettings.Builder builder = JestRunSettings.builder();
    // Reads the config path from the combo's text editor, expanding any shortened form back to an
    // absolute path.
    builder.setConfigFilePath(PathShortener.getAbsolutePath(((TextFieldWithHistory)myConfigPathTextFieldWithBrowseButton.getChildComponent()).getTextEditor()));
    builder.setInterpreterRef(myInterpreterField.getInterpreterRef());
    builder.setNodeOptions(myNodeOptionsEditor.getText());
    builder.setJestPackage(myJestPackageField.getSelected());
    builder.setWorkingDir(PathShortener.getAbsolutePath(myWorkingDirComponent.getTextField()));
    builder.setJestOptions(myJestOptionsEditor.getText());
    builder.setEnvData(myEnvVarsComponent.getData());
    builder.setScope(myScopeComponent.getScope());
    // A new settings object built from the current field values replaces the configuration's
    // settings as a whole.
    runConfiguration.setRunSettings(builder.build());
  }

  @NotNull
  protected JComponent createEditor() {
    // Always returns the single panel built in the constructor.
    return myPanel;
  }
}

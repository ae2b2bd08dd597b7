/*
 * Builds the settings form for an npm run configuration, with one field each for the package.json
 * path, command, script names, arguments, Node interpreter, Node options and environment
 * variables, all laid out on a single panel by the constructor. resetEditorFrom copies a
 * configuration's NpmRunSettings into the fields, and applyEditorTo builds fresh settings from
 * them and replaces the configuration's settings. The interpreter path is not part of the run
 * settings; it is read from and written to the project's Node settings. The scripts field is
 * enabled only while run-script is selected, and when its popup opens it loads script names from
 * the chosen package.json.
 */
package com.intellij.lang.javascript.buildTools.npm.rc;

import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton;
import com.intellij.javascript.nodejs.NodeSettingsUtil;
import com.intellij.javascript.nodejs.NodeUIUtil;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.buildTools.base.ComponentWithEmptyBrowseButton;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskFetchException;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.lang.javascript.buildTools.npm.NpmScriptsService;
import com.intellij.lang.javascript.buildTools.npm.NpmScriptsStructure;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.ListCellRendererWrapper;
import com.intellij.ui.PopupMenuListenerAdapter;
import com.intellij.ui.RawCommandLineEditor;
import com.intellij.ui.TextFieldWithHistory;
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton;
import com.intellij.util.NotNullProducer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.execution.ParametersListUtil;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.SwingHelper;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.event.PopupMenuEvent;

import org.jetbrains.annotations.NotNull;

public class NpmRunConfigurationEditor extends SettingsEditor<NpmRunConfiguration> {

  private static final Logger LOG = Logger.getInstance(NpmRunConfigurationEditor.class);

  private final Project myProject;
  private final TextFieldWithHistoryWithBrowseButton myPackageJsonField;
  private final ComboBox myCommandField;
  private final TextFieldWithHistory myScriptsField;
  private final RawCommandLineEditor myArgumentsEditor;
  private final TextFieldWithHistoryWithBrowseButton myNodeInterpreterField;
  private final RawCommandLineEditor myNodeOptionsEditor;
  private final EnvironmentVariablesTextFieldWithBrowseButton myEnvVarsComponent;
  private final JPanel myPanel;

  public NpmRunConfigurationEditor(@NotNull final Project project) {
    myProject = project;
    myPackageJsonField = createPackageJsonField(project);
    myCommandField = createCommandField();
    // Created after the package.json and command fields because it listens to both.
    myScriptsField = createScriptsField(project, myPackageJsonField, myCommandField);
    myArgumentsEditor = createArgumentsEditor();
    myNodeInterpreterField = NodeUIUtil.createNodeInterpreterTextField(project);
    myNodeOptionsEditor = createNodeOptionsEditor();
    myEnvVarsComponent = new EnvironmentVariablesTextFieldWithBrowseButton();
    myPanel = FormBuilder.createFormBuilder()
      .setAlignLabelOnRight(false)
      .setHorizontalGap(10)
      .setVerticalGap(4)
      .addLabeledComponent(JSBundle.message("npm.rc.packageJson.label"), myPackageJsonField)
      .addLabeledComponent(JSBundle.message("npm.rc.command.label"), ComponentWithEmptyBrowseButton.wrap(myCommandField))
      .addLabeledComponent(JSBundle.message("npm.rc.scripts.label"), ComponentWithEmptyBrowseButton.wrap(myScriptsField))
      .addLabeledComponent(JSBundle.message("npm.rc.scriptsArguments.label"), myArgumentsEditor)
      .addComponent(new JSeparator(), 8)
      .addLabeledComponent(JSBundle.message("npm.rc.nodeInterpreter.label"), myNodeInterpreterField, 8)
      .addLabeledComponent(JSBundle.message("npm.rc.nodeOptions.label"), myNodeOptionsEditor)
      .addLabeledComponent(JSBundle.message("npm.rc.environmentVariables.label"), myEnvVarsComponent)
      .getPanel();
  }

  @NotNull
  private static TextFieldWithHistoryWithBrowseButton createPackageJsonField(@NotNull final Project project) {
    return SwingHelper.createTextFieldWithHistoryWithBrowseButton(project,
                                                                  JSBundle.message("npm.rc.packageJson.browseDialogTitle"),
                                                                  FileChooserDescriptorFactory.createSingleFileDescriptor(),
                                                                  new NotNullProducer<List<String>>() {
                                                                    @NotNull
                                                                    @Override
                                                                    public List<String> produce() {
                                                                      // History suggestions are the detected package.json
                                                                      // files, converted to system-dependent paths and
                                                                      // sorted alphabetically.
                                                                      final Collection<VirtualFile> packageJsonFiles =
                                                                        NpmScriptsService.getInstance().detectAllBuildfiles(project);
                                                                      final List<String> packageJsonPaths = ContainerUtil.newArrayList();
                                                                      for (VirtualFile packageJson : packageJsonFiles) {
                                                                        packageJsonPaths
                                                                          .add(FileUtil.toSystemDependentName(packageJson.getPath()));
                                                                      }
                                                                      Collections.sort(packageJsonPaths);
                                                                      return packageJsonPaths;
                                                                    }
                                                                  });
  }

  @NotNull
  private static ComboBox createCommandField() {
    final ComboBox comboBox = new ComboBox(NpmCommand.values());
    comboBox.setRenderer(new ListCellRendererWrapper<NpmCommand>() {
      @Override
      public void customize(JList list, NpmCommand value, int index, boolean selected, boolean hasFocus) {
        if (value != null) {
          // Shows the npm text instead of the constant name, so RUN_SCRIPT appears as "run-script"
          // and ADD as "install".
          setText(value.getCliOption());
        }
      }
    });
    return comboBox;
  }

  @NotNull
  private static TextFieldWithHistory createScriptsField(@NotNull final Project project,
                                                         @NotNull final TextFieldWithHistoryWithBrowseButton packageJsonField,
                                                         @NotNull final ComboBox commandField) {
    final TextFieldWithHistory field = new TextFieldWithHistory();
    field.setMinimumAndPreferredWidth(0);
    field.setHistorySize(-1);
    commandField.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        // Runs only on selection changes, including the one setSelectedItem in resetEditorFrom
        // fires when the selected command differs.
        field.setEnabled(commandField.getSelectedItem() == NpmCommand.RUN_SCRIPT);
      }
    });
    // Remembers the package.json whose scripts were last loaded, so reopening the popup for the
    // same file skips the fetch.
    final Ref<VirtualFile> lastPackageJsonRef = Ref.create();
    field.addPopupMenuListener(new PopupMenuListenerAdapter() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        final VirtualFile packageJson = LocalFileSystem.getInstance().findFileByPath(packageJsonField.getText());
        // A missing, invalid or directory path empties the list and clears the remembered file, so
        // the next valid file is always fetched.
        if (packageJson == null || !packageJson.isValid() || packageJson.isDirectory()) {
          SwingHelper.setHistory(field, Collections.<String>emptyList(), false);
          lastPackageJsonRef.set(null);
          return;
        }
        // Same file as last time: the list already shown is kept.
        if (packageJson.equals(lastPackageJsonRef.get())) {
          return;
        }
        // Recorded before fetching, so a failed fetch is not retried for this file until another
        // path has been seen in between.
        lastPackageJsonRef.set(packageJson);
        try {
          final NpmScriptsStructure structure = NpmScriptsService.getInstance().fetchBuildfileStructure(project, packageJson);
          SwingHelper.setHistory(field, JsbtUtil.encodeNames(structure.getTaskNames()), false);
        }
        catch (JsbtTaskFetchException ex) {
          LOG.warn(ex);
          // On failure the warning is logged and the popup shows no scripts instead of stale ones.
          SwingHelper.setHistory(field, Collections.<String>emptyList(), false);
        }
      }
    });
    return field;
  }

  @NotNull
  public static RawCommandLineEditor createArgumentsEditor() {
    final RawCommandLineEditor editor = new RawCommandLineEditor();
    editor.setDialogCaption("Arguments");
    return editor;
  }

  @NotNull
  public static RawCommandLineEditor createNodeOptionsEditor() {
    final RawCommandLineEditor editor = new RawCommandLineEditor();
    editor.setDialogCaption("Node.js Options");
    return editor;
  }

  @Override
  protected void resetEditorFrom(NpmRunConfiguration configuration) {
    final NpmRunSettings runSettings = configuration.getRunSettings();
    // The stored path is shown in system-dependent form and also added to the field's history.
    myPackageJsonField.setTextAndAddToHistory(FileUtil.toSystemDependentName(runSettings.getPackageJsonPath()));
    myCommandField.setSelectedItem(runSettings.getCommand());
    // Script names are joined into one command-line string, e.g. [build, test] becomes "build
    // test"; applyEditorTo parses it back with the same utility.
    myScriptsField.setTextAndAddToHistory(ParametersListUtil.join(runSettings.getScriptNames()));
    myArgumentsEditor.setText(runSettings.getArguments());
    // The interpreter comes from the project's Node settings, not from this configuration.
    myNodeInterpreterField.setText(NodeSettingsUtil.getSettings(myProject).getInterpreterPath());
    myNodeOptionsEditor.setText(runSettings.getNodeOptions());
    myEnvVarsComponent.setData(runSettings.getEnvData());
    SwingHelper.resizeDialogToFitTextFor(myPackageJsonField, myNodeInterpreterField);
  }

  @Override
  protected void applyEditorTo(NpmRunConfiguration configuration) throws ConfigurationException {
    final NpmRunSettings.Builder builder = NpmRunSettings.builder();
    // The path is stored as typed, without converting it back to system-independent form.
    builder.setPackageJsonPath(myPackageJsonField.getText());
    NpmCommand command = (NpmCommand)myCommandField.getSelectedItem();
    // A missing selection is logged as an error and falls back to INSTALL, so the built settings
    // always carry a command.
    if (command == null) {
      LOG.error("null command");
      command = NpmCommand.INSTALL;
    }
    builder.setCommand(command);
    // notNullize turns a null text into an empty string, which parses to no script names; quotes
    // are removed from the parsed names.
    builder.setScriptNames(ParametersListUtil.parse(StringUtil.notNullize(myScriptsField.getText()), false));
    builder.setArguments(myArgumentsEditor.getText());
    // Applying writes the interpreter into the project's Node settings rather than into this
    // configuration's settings.
    NodeSettingsUtil.setInterpreterPath(myProject, myNodeInterpreterField.getText());
    builder.setNodeOptions(myNodeOptionsEditor.getText());
    builder.setEnvData(myEnvVarsComponent.getData());
    // The configuration's settings are replaced as a whole by the newly built object.
    configuration.setRunSettings(builder.build());
  }

  @NotNull
  @Override
  protected JComponent createEditor() {
    // Returns the one panel built in the constructor.
    return myPanel;
  }
}

/*
 * Builds the settings form for an npm run configuration and copies values between that form and
 * the configuration's NpmRunSettings. The constructor creates each field through static factory
 * methods, wires the scripts field to the package.json field and the command combo box, and lays
 * everything out in one panel that createEditor returns. resetEditorFrom fills the fields from the
 * stored settings, and applyEditorTo reads them back into a new settings object made with
 * NpmRunSettings.builder. Script suggestions are loaded lazily, when the scripts popup opens, from
 * whatever package.json path is typed at that moment.
 */
package com.intellij.lang.javascript.buildTools.npm.rc;

import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField;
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
import com.intellij.openapi.options.ex.SingleConfigurableEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.DialogWrapper;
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

  private final TextFieldWithHistoryWithBrowseButton myPackageJsonField;
  private final ComboBox myCommandField;
  private final TextFieldWithHistory myScriptsField;
  private final RawCommandLineEditor myArgumentsEditor;
  private final NodeJsInterpreterField myNodeInterpreterField;
  private final RawCommandLineEditor myNodeOptionsEditor;
  private final EnvironmentVariablesTextFieldWithBrowseButton myEnvVarsComponent;

  private final JPanel myPanel;

  public NpmRunConfigurationEditor(@NotNull Project project) {
    myPackageJsonField = createPackageJsonField(project);
    myCommandField = createCommandField();
    // The scripts field is created after the package.json field and command box because it keeps
    // references to both and reacts to their state.
    myScriptsField = createScriptsField(project, myPackageJsonField, myCommandField);
    myArgumentsEditor = createArgumentsEditor();
    myNodeInterpreterField = new NodeJsInterpreterField(project, false);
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
    return SwingHelper.createTextFieldWithHistoryWithBrowseButton(
      project,
      JSBundle.message("npm.rc.packageJson.browseDialogTitle"),
      FileChooserDescriptorFactory.createSingleFileDescriptor(),
      new NotNullProducer<List<String>>() {
        @NotNull
        @Override
        public List<String> produce() {
          // The history popup suggests every package.json the scripts service detects in the
          // project, shown with system-dependent separators and sorted alphabetically.
          final Collection<VirtualFile> packageJsonFiles = NpmScriptsService.getInstance().detectAllBuildfiles(project);
          final List<String> packageJsonPaths = ContainerUtil.newArrayList();
          for (VirtualFile packageJson : packageJsonFiles) {
            packageJsonPaths.add(FileUtil.toSystemDependentName(packageJson.getPath()));
          }
          Collections.sort(packageJsonPaths);
          return packageJsonPaths;
        }
      }
    );
  }

  @NotNull
  private static ComboBox createCommandField() {
    ComboBox comboBox = new ComboBox(NpmCommand.values());
    comboBox.setRenderer(new ListCellRendererWrapper<NpmCommand>() {
      @Override
      public void customize(JList list, NpmCommand value, int index, boolean selected, boolean hasFocus) {
        if (value != null) {
          // Cells show the command's CLI option instead of the enum name; a null value leaves the
          // cell's default text.
          setText(value.getCliOption());
        }
      }
    });
    return comboBox;
  }

  @NotNull
  private static TextFieldWithHistory createScriptsField(
    @NotNull final Project project,
    @NotNull final TextFieldWithHistoryWithBrowseButton packageJsonField,
    @NotNull final ComboBox commandField
  ) {
    final TextFieldWithHistory field = new TextFieldWithHistory();
    field.setMinimumAndPreferredWidth(0);
    field.setHistorySize(-1);

    commandField.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        // Script names only matter for the run-script command, so selecting any other command
        // disables the field.
        field.setEnabled(commandField.getSelectedItem() == NpmCommand.RUN_SCRIPT);
      }
    });

    // Remembers the package.json whose scripts last filled the suggestions, so reopening the popup
    // for the same file skips the fetch.
    final Ref<VirtualFile> lastPackageJsonRef = Ref.create();
    field.addPopupMenuListener(new PopupMenuListenerAdapter() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        final LocalFileSystem lfs = LocalFileSystem.getInstance();
        // The typed text is looked up as a local path; unless it resolves to a valid regular file,
        // suggestions are cleared and the cache reset so a later valid path is fetched fresh.
        final VirtualFile packageJson = lfs.findFileByPath(packageJsonField.getText());
        if (packageJson != null && packageJson.isValid() && !packageJson.isDirectory()) {
          if (packageJson.equals(lastPackageJsonRef.get())) {
            return;
          }
          // The cache is set before fetching, so after a failed fetch the list stays empty for
          // that file until the path changes to another file.
          lastPackageJsonRef.set(packageJson);
          try {
            final NpmScriptsStructure structure = NpmScriptsService.getInstance().fetchBuildfileStructure(project, packageJson);
            // The suggestions are replaced with the script names read from that package.json.
            SwingHelper.setHistory(field, JsbtUtil.encodeNames(structure.getTaskNames()), false);
          }
          catch (JsbtTaskFetchException ex) {
            LOG.warn(ex);
            SwingHelper.setHistory(field, Collections.<String>emptyList(), false);
          }
        }
        else {
          SwingHelper.setHistory(field, Collections.<String>emptyList(), false);
          lastPackageJsonRef.set(null);
        }
      }
    });

    return field;
  }

  @NotNull
  public static RawCommandLineEditor createArgumentsEditor() {
    final RawCommandLineEditor result = new RawCommandLineEditor();
    result.setDialogCaption("Arguments");
    return result;
  }

  @NotNull
  public static RawCommandLineEditor createNodeOptionsEditor() {
    final RawCommandLineEditor result = new RawCommandLineEditor();
    result.setDialogCaption("Node.js Options");
    return result;
  }

  @Override
  protected void resetEditorFrom(NpmRunConfiguration configuration) {
    final NpmRunSettings runSettings = configuration.getRunSettings();

    // Settings keep the path with system-independent separators; it is converted for display and
    // also added to the field's history.
    myPackageJsonField.setTextAndAddToHistory(FileUtil.toSystemDependentName(runSettings.getPackageJsonSystemIndependentPath()));
    myCommandField.setSelectedItem(runSettings.getCommand());
    // Script names are joined into one command-line style string, quoting where needed, and split
    // back by ParametersListUtil.parse in applyEditorTo; for example, build and test become "build
    // test".
    myScriptsField.setTextAndAddToHistory(ParametersListUtil.join(runSettings.getScriptNames()));
    myArgumentsEditor.setText(runSettings.getArguments());
    myNodeInterpreterField.setInterpreterRef(runSettings.getInterpreterRef());
    myNodeOptionsEditor.setText(runSettings.getNodeOptions());
    myEnvVarsComponent.setData(runSettings.getEnvData());

    // Resizing happens only when the editor is hosted in a SingleConfigurableEditor dialog, so
    // that long paths and interpreter text fit; in other hosts the layout is left alone.
    final DialogWrapper dialog = DialogWrapper.findInstance(myPanel);
    if (dialog instanceof SingleConfigurableEditor) {
      myNodeInterpreterField.setPreferredWidthToFitText();
      SwingHelper.resizeDialogToFitTextFor(myPackageJsonField);
    }
  }

  @Override
  protected void applyEditorTo(NpmRunConfiguration configuration) throws ConfigurationException {
    final NpmRunSettings.Builder builder = NpmRunSettings.builder();

    builder.setPackageJsonPath(myPackageJsonField.getText());

    // The combo box holds only NpmCommand values, so the cast holds; with no selection an error is
    // logged and INSTALL is used so the settings still get a command.
    NpmCommand command = (NpmCommand)myCommandField.getSelectedItem();
    if (command == null) {
      LOG.error("null command");
      command = NpmCommand.INSTALL;
    }
    builder.setCommand(command);

    // Null text becomes an empty string and so an empty list; otherwise the text is split on
    // whitespace with quotes grouping, so "a b" c yields two names.
    builder.setScriptNames(ParametersListUtil.parse(StringUtil.notNullize(myScriptsField.getText()), false));
    builder.setArguments(myArgumentsEditor.getText());
    builder.setInterpreterRef(myNodeInterpreterField.getInterpreterRef());
    builder.setNodeOptions(myNodeOptionsEditor.getText());
    builder.setEnvData(myEnvVarsComponent.getData());

    // Each apply gives the configuration a new settings object built from the current field
    // values.
    configuration.setRunSettings(builder.build());
  }

  @NotNull
  @Override
  protected JComponent createEditor() {
    // The same panel built in the constructor is returned on every call.
    return myPanel;
  }
}

/*
 * Builds the Swing form for a Grunt run configuration and copies values between the form and the
 * configuration. The constructor creates every field and lays them out once. resetEditorFrom fills
 * the fields from the configuration's run settings and from the non-shared settings kept per
 * Gruntfile. applyEditorTo writes the Node interpreter and grunt-cli package paths to
 * GruntNonSharedSettingsManager and everything else to a new GruntRunSettings. The tasks drop-down
 * is filled lazily from whatever Gruntfile path is typed in the Gruntfile field at the moment it
 * opens.
 */
package com.intellij.lang.javascript.buildTools.grunt.rc;

import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton;
import com.intellij.javascript.nodejs.NodeUIUtil;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.buildTools.base.ComponentWithEmptyBrowseButton;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskFetchException;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.lang.javascript.buildTools.grunt.GruntService;
import com.intellij.lang.javascript.buildTools.grunt.GruntfileManager;
import com.intellij.lang.javascript.buildTools.grunt.GruntfileStructure;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.PopupMenuListenerAdapter;
import com.intellij.ui.RawCommandLineEditor;
import com.intellij.ui.TextFieldWithHistory;
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton;
import com.intellij.util.CatchingConsumer;
import com.intellij.util.NotNullProducer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.execution.ParametersListUtil;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.SwingHelper;

import java.awt.FlowLayout;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GruntRunConfigurationEditor extends SettingsEditor<GruntRunConfiguration> {

  /**
   * Used only to warn when the task list of a Gruntfile cannot be fetched.
   */
  private static final Logger LOG = Logger.getInstance(GruntRunConfigurationEditor.class);

  private final Project myProject;
  private final TextFieldWithHistoryWithBrowseButton myGruntfileTextFieldWithBrowseButton;
  private final @NotNull TextFieldWithHistory myTasksField;
  private final JCheckBox myForceCheckbox;
  private final JCheckBox myVerboseCheckbox;
  private final TextFieldWithHistoryWithBrowseButton myNodeInterpreterTextFieldWithBrowseButton;
  private final @NotNull RawCommandLineEditor myNodeOptionsEditor;
  private final EnvironmentVariablesTextFieldWithBrowseButton myEnvVarsComponent;
  private final TextFieldWithHistoryWithBrowseButton myGruntCliPackageDirTextFieldWithBrowseButton;
  /**
   * Built once in the constructor; createEditor hands out this same instance every time.
   */
  private final JPanel myPanel;

  /**
   * Creates all fields before laying them out, because the tasks field listener and the grunt-cli
   * field read other fields that must already exist.
   */
  public GruntRunConfigurationEditor(@NotNull final Project project) {
    myProject = project;

    myGruntfileTextFieldWithBrowseButton = createGruntfileFieldWithBrowseButton(project);
    myTasksField = createTasksField();
    myForceCheckbox = new JCheckBox("Force execution (--force)");
    myVerboseCheckbox = new JCheckBox("Verbose mode (--verbose)");
    myNodeInterpreterTextFieldWithBrowseButton = NodeUIUtil.createNodeInterpreterTextField(project);
    myNodeOptionsEditor = createNodeOptionsEditor();
    // Created after the interpreter field because its history producer reads that field's text
    // each time it runs; no context Gruntfile is given here.
    myGruntCliPackageDirTextFieldWithBrowseButton = createGruntPackageDirTextFieldWithBrowseButton(
      project, myNodeInterpreterTextFieldWithBrowseButton.getChildComponent().getTextEditor(), null);
    myEnvVarsComponent = new EnvironmentVariablesTextFieldWithBrowseButton();

    // Rows appear top to bottom: Gruntfile, tasks, both checkboxes under an empty label so they
    // stay in the component column, a separator, then the Node interpreter, Node options,
    // grunt-cli package and environment variables.
    myPanel = FormBuilder.createFormBuilder()
      .setAlignLabelOnRight(false)
      .setHorizontalGap(10)
      .setVerticalGap(4)
      .addLabeledComponent(
        JSBundle.message("grunt.rc.gruntfile.label"),
        myGruntfileTextFieldWithBrowseButton)
      .addLabeledComponent(
        JSBundle.message("grunt.rc.tasks.label"),
        ComponentWithEmptyBrowseButton.wrap(myTasksField))
      .addLabeledComponent(
        "",
        createCheckboxPanel(myForceCheckbox, myVerboseCheckbox))

        // <-- Separator
      .addComponent(new JSeparator(), 8)

      .addLabeledComponent(
        JSBundle.message("grunt.rc.nodeInterpreter.label"),
        myNodeInterpreterTextFieldWithBrowseButton, 8)
      .addLabeledComponent(
        JSBundle.message("grunt.rc.nodeOptions.label"),
        myNodeOptionsEditor)
      .addLabeledComponent(
        JSBundle.message("grunt.rc.gruntCliPackage.label"),
        myGruntCliPackageDirTextFieldWithBrowseButton)

      .addLabeledComponent(
        JSBundle.message("grunt.rc.environmentVariables.label"),
        myEnvVarsComponent)

      .getPanel();
  }

  @NotNull
  private static JComponent createCheckboxPanel(@NotNull JCheckBox left, @NotNull JCheckBox right) {
    // Zero gaps in the FlowLayout keep the first checkbox flush left; only the 20-pixel strut
    // separates the two boxes.
    final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    panel.add(left);
    panel.add(Box.createHorizontalStrut(20));
    panel.add(right);
    return panel;
  }

  @NotNull
  public static TextFieldWithHistoryWithBrowseButton createGruntPackageDirTextFieldWithBrowseButton(
    @NotNull final Project project,
    @NotNull final JTextField nodeInterpreterField,
    @Nullable final VirtualFile contextGruntfile) {
    // The producer runs whenever the history is requested, so detection uses the interpreter path
    // typed at that moment, not the one present when the field was built.
    return SwingHelper.createTextFieldWithHistoryWithBrowseButton(
      project,
      JSBundle.message("grunt.rc.gruntCliPackage.browseDialogTitle"),
      FileChooserDescriptorFactory.createSingleFolderDescriptor(),
      new NotNullProducer<List<String>>() {
        @Override
        @NotNull
        public List<String> produce() {
          List<String> dirs = GruntNonSharedSettingsManager.getInstance(project)
            .detectAllGruntCliPackageDirPaths(nodeInterpreterField.getText(), contextGruntfile);
          // Sorts the detected directories alphabetically for the drop-down.
          Collections.sort(dirs);
          return dirs;
        }
      }
    );
  }

  @NotNull
  public static RawCommandLineEditor createNodeOptionsEditor() {
    RawCommandLineEditor editor = new RawCommandLineEditor();
    editor.setDialogCaption("Node Options");
    return editor;
  }

  @NotNull
  private static TextFieldWithHistoryWithBrowseButton createGruntfileFieldWithBrowseButton(@NotNull final Project project) {
    return SwingHelper.createTextFieldWithHistoryWithBrowseButton(
      project,
      JSBundle.message("grunt.rc.gruntfile.browseDialogTitle"),
      FileChooserDescriptorFactory.createSingleLocalFileDescriptor(),
      new NotNullProducer<List<String>>() {
        @Override
        @NotNull
        public List<String> produce() {
          // A LinkedHashSet keeps a Gruntfile that is both detected in the project and known to
          // GruntfileManager from showing up twice.
          Set<VirtualFile> files = ContainerUtil.newLinkedHashSet();
          files.addAll(GruntService.getInstance().detectAllBuildfiles(project));
          files.addAll(GruntfileManager.getInstance(project).getBuildfiles());

          List<String> filePaths = ContainerUtil.newArrayListWithCapacity(files.size());
          for (VirtualFile file : files) {
            // Paths are shown with the platform's separator, matching what the user types or
            // browses to.
            filePaths.add(FileUtil.toSystemDependentName(file.getPath()));
          }
          // Sorting makes the list order independent of which source reported a file first.
          Collections.sort(filePaths);
          return filePaths;
        }
      }
    );
  }

  @NotNull
  private TextFieldWithHistory createTasksField() {
    final TextFieldWithHistory field = new TextFieldWithHistory();
    field.setMinimumAndPreferredWidth(0);
    field.setHistorySize(-1);
    // Holds the Gruntfile whose tasks were last put into the history, so reopening the popup for
    // the same file skips a reload.
    final Ref<VirtualFile> lastGruntfileRef = Ref.create();
    field.addPopupMenuListener(new PopupMenuListenerAdapter() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        VirtualFile gruntfile =
          LocalFileSystem.getInstance().findFileByPath(myGruntfileTextFieldWithBrowseButton.getChildComponent().getText());
        // A path that does not resolve to an existing, valid, non-directory file empties the
        // drop-down and forgets the last file, so a later valid path always reloads.
        if (gruntfile == null || !gruntfile.isValid() || gruntfile.isDirectory()) {
          SwingHelper.setHistory(field, Collections.<String>emptyList(), false);
          lastGruntfileRef.set(null);
          return;
        }
        if (gruntfile.equals(lastGruntfileRef.get())) return;
        // Recorded before any fetch starts, so opening the popup again while a fetch is pending
        // does not start a second one. After a failed fetch the file stays recorded, and it is not
        // fetched again until the path changes or becomes invalid.
        lastGruntfileRef.set(gruntfile);
        GruntfileManager gruntfileManager = GruntfileManager.getInstance(myProject);
        GruntfileStructure structure = gruntfileManager.getCachedStructure(gruntfile);
        if (structure != null) {
          // A cached structure fills the history at once without a fetch.
          SwingHelper.setHistory(field, JsbtUtil.encodeNames(structure.getTaskNames()), false);
        }
        else {
          // With no cached structure, the tasks are fetched, and the outcome arrives through one
          // of the two consume overloads.
          gruntfileManager.fetchGruntStructure(gruntfile, new CatchingConsumer<GruntfileStructure, JsbtTaskFetchException>() {
            @Override
            public void consume(GruntfileStructure structure) {
              List<String> taskNames = structure.getTaskNames();
              field.setHistory(JsbtUtil.encodeNames(taskNames));
            }

            @Override
            public void consume(JsbtTaskFetchException e) {
              // On failure the drop-down is emptied and a warning naming the Gruntfile path is
              // logged.
              final List<String> historyItems = Collections.emptyList();
              SwingHelper.setHistory(field, historyItems, false);
              LOG.warn("Cannot load grunt tasks for " + gruntfile.getPath(), e);
            }
          });
        }
      }
    });
    return field;
  }

  @Override
  @NotNull
  protected JComponent createEditor() {
    return myPanel;
  }

  @Override
  protected void resetEditorFrom(@NotNull GruntRunConfiguration gruntRc) {
    final GruntRunSettings runSettings = gruntRc.getRunSettings();
    final GruntNonSharedSettingsManager sharedSettingsManager = GruntNonSharedSettingsManager.getInstance(myProject);
    // Interpreter and grunt-cli paths come from the non-shared settings looked up by the
    // configuration's Gruntfile, not from the run settings.
    final GruntNonSharedSettings nonSharedSettings = sharedSettingsManager.get(gruntRc.getGruntfile());

    myNodeInterpreterTextFieldWithBrowseButton.setText(nonSharedSettings.getNodeInterpreterPath());
    myNodeOptionsEditor.setText(runSettings.getNodeOptions());
    // Adding the value to the history keeps the current directory selectable in the drop-down
    // beside the detected ones.
    myGruntCliPackageDirTextFieldWithBrowseButton.setTextAndAddToHistory(nonSharedSettings.getGruntCliPackageDirPath());

    myGruntfileTextFieldWithBrowseButton.setTextAndAddToHistory(runSettings.getGruntfilePath());
    // Tasks are joined with ParametersListUtil and split again with ParametersListUtil.parse in
    // applyEditorTo, so a task list survives the text-field round trip.
    myTasksField.setTextAndAddToHistory(ParametersListUtil.join(runSettings.getTasks()));
    myForceCheckbox.setSelected(runSettings.isForceExecution());
    myVerboseCheckbox.setSelected(runSettings.isVerboseMode());
    myEnvVarsComponent.setData(runSettings.getEnvData());

    // Runs after the texts are set, so the dialog is sized to fit the paths just loaded.
    SwingHelper.resizeDialogToFitTextFor(
      myGruntfileTextFieldWithBrowseButton,
      myNodeInterpreterTextFieldWithBrowseButton,
      myGruntCliPackageDirTextFieldWithBrowseButton
    );
  }

  @Override
  protected void applyEditorTo(@NotNull GruntRunConfiguration gruntRc) throws ConfigurationException {

    final GruntNonSharedSettingsManager sharedSettingsManager = GruntNonSharedSettingsManager.getInstance(myProject);
    // The setter receives only the two typed paths and no Gruntfile, unlike resetEditorFrom, which
    // reads these values per Gruntfile.
    sharedSettingsManager.set(
      myNodeInterpreterTextFieldWithBrowseButton.getChildComponent().getText(),
      myGruntCliPackageDirTextFieldWithBrowseButton.getChildComponent().getText()
    );

    // Every run setting is set on a fresh builder, and build() replaces the configuration's
    // settings in one call rather than changing them field by field.
    final GruntRunSettings.Builder builder = new GruntRunSettings.Builder();

    builder.setNodeOptions(myNodeOptionsEditor.getText());

    //noinspection ConstantConditions
    builder.setGruntfilePath(myGruntfileTextFieldWithBrowseButton.getChildComponent().getText());

    // Blank text such as "   " yields an empty task list instead of being parsed; otherwise "build
    // test" parses to the two tasks build and test.
    List<String> tasks = Collections.emptyList();
    final String tasksText = myTasksField.getText();
    if (!StringUtil.isEmptyOrSpaces(tasksText)) {
      tasks = ParametersListUtil.parse(tasksText);
    }
    builder.setTasks(tasks);

    builder.setForceExecution(myForceCheckbox.isSelected());
    builder.setVerboseMode(myVerboseCheckbox.isSelected());
    builder.setEnvData(myEnvVarsComponent.getData());
    gruntRc.setRunSettings(builder.build());
  }
}

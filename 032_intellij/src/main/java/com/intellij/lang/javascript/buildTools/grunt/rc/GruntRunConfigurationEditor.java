/*
 * Builds the Swing form for editing a Grunt run configuration and copies values between the form
 * and that configuration. The constructor creates each field and lays them out with FormBuilder.
 * resetEditorFrom fills the fields from the configuration's run settings and from non-shared
 * settings looked up by interpreter and Gruntfile. applyEditorTo reads the fields back into a new
 * GruntRunSettings built with its Builder, and stores the Grunt CLI package directory separately
 * through GruntNonSharedSettingsManager. Dropdown histories are filled on demand: Gruntfile and
 * CLI-package paths from detection calls, and task names from whichever Gruntfile the Gruntfile
 * field names when the tasks popup opens.
 */
package com.intellij.lang.javascript.buildTools.grunt.rc;

import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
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
import com.intellij.openapi.options.ex.SingleConfigurableEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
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
import javax.swing.event.PopupMenuEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GruntRunConfigurationEditor extends SettingsEditor<GruntRunConfiguration> {

  private static final Logger LOG = Logger.getInstance(GruntRunConfigurationEditor.class);

  private final Project myProject;
  private final TextFieldWithHistoryWithBrowseButton myGruntfileTextFieldWithBrowseButton;
  private final TextFieldWithHistory myTasksField;
  private final JCheckBox myForceCheckbox;
  private final JCheckBox myVerboseCheckbox;
  private final NodeJsInterpreterField myNodeInterpreterField;
  private final RawCommandLineEditor myNodeOptionsEditor;
  private final TextFieldWithHistoryWithBrowseButton myGruntCliPackageDirTextFieldWithBrowseButton;
  private final EnvironmentVariablesTextFieldWithBrowseButton myEnvVarsComponent;
  private final JPanel myPanel;

  public GruntRunConfigurationEditor(@NotNull Project project) {
    myProject = project;

    myGruntfileTextFieldWithBrowseButton = createGruntfileFieldWithBrowseButton(project);
    myTasksField = createTasksField();
    myForceCheckbox = new JCheckBox("Force execution (--force)");
    myVerboseCheckbox = new JCheckBox("Verbose mode (--verbose)");
    myNodeInterpreterField = new NodeJsInterpreterField(project, false);
    myNodeOptionsEditor = createNodeOptionsEditor();
    // Passes the interpreter field created just above so the directory suggestions follow
    // whichever interpreter is selected; no Gruntfile context is given here, so null goes to the
    // detection call.
    myGruntCliPackageDirTextFieldWithBrowseButton = createGruntPackageDirTextFieldWithBrowseButton(project, myNodeInterpreterField, null);
    myEnvVarsComponent = new EnvironmentVariablesTextFieldWithBrowseButton();

    myPanel = FormBuilder.createFormBuilder()
      .setAlignLabelOnRight(false)
      .setHorizontalGap(10)
      .setVerticalGap(4)
      .addLabeledComponent(JSBundle.message("grunt.rc.gruntfile.label"), myGruntfileTextFieldWithBrowseButton)
      .addLabeledComponent(JSBundle.message("grunt.rc.tasks.label"), ComponentWithEmptyBrowseButton.wrap(myTasksField))
      .addLabeledComponent("", createCheckboxPanel(myForceCheckbox, myVerboseCheckbox))
      .addComponent(new JSeparator(), 8)
      .addLabeledComponent(JSBundle.message("grunt.rc.nodeInterpreter.label"), myNodeInterpreterField, 8)
      .addLabeledComponent(JSBundle.message("grunt.rc.nodeOptions.label"), myNodeOptionsEditor)
      .addLabeledComponent(JSBundle.message("grunt.rc.gruntCliPackage.label"), myGruntCliPackageDirTextFieldWithBrowseButton)
      .addLabeledComponent(JSBundle.message("grunt.rc.environmentVariables.label"), myEnvVarsComponent)
      .getPanel();
  }

  @NotNull
  private static JComponent createCheckboxPanel(@NotNull JCheckBox left, @NotNull JCheckBox right) {
    // Zero horizontal and vertical gaps in the FlowLayout, so the 20-pixel strut is the only
    // spacing between the two checkboxes.
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    panel.add(left);
    panel.add(Box.createHorizontalStrut(20));
    panel.add(right);
    return panel;
  }

  /**
   * Public and static so other UI can build the same CLI-package chooser. The producer reads the
   * interpreter from interpreterField when it is invoked, not when the field is built, so a later
   * interpreter change affects the suggested directories.
   */
  @NotNull
  public static TextFieldWithHistoryWithBrowseButton createGruntPackageDirTextFieldWithBrowseButton(@NotNull Project project,
                                                                                                    @NotNull final NodeJsInterpreterField interpreterField,
                                                                                                    @Nullable final VirtualFile contextGruntfile) {
    return SwingHelper.createTextFieldWithHistoryWithBrowseButton(project, JSBundle.message("grunt.rc.gruntCliPackage.browseDialogTitle"),
                                                                  FileChooserDescriptorFactory.createSingleFolderDescriptor(),
                                                                  new NotNullProducer<List<String>>() {
                                                                      @Override
                                                                      @NotNull
                                                                      public List<String> produce() {
                                                                        final List<String> dirs = GruntNonSharedSettingsManager.getInstance(project)
                                                                          .detectAllGruntCliPackageDirPaths(
                                                                            interpreterField.getInterpreter(), contextGruntfile);
                                                                        // Sorts the returned list in place, so the
                                                                        // suggestions appear in alphabetical order.
                                                                        Collections.sort(dirs);
                                                                        return dirs;
                                                                      }
                                                                    }
    );
  }

  @NotNull
  public static RawCommandLineEditor createNodeOptionsEditor() {
    final RawCommandLineEditor editor = new RawCommandLineEditor();
    editor.setDialogCaption("Node Options");
    return editor;
  }

  @NotNull
  private static TextFieldWithHistoryWithBrowseButton createGruntfileFieldWithBrowseButton(@NotNull final Project project) {
    return SwingHelper.createTextFieldWithHistoryWithBrowseButton(project, JSBundle.message("grunt.rc.gruntfile.browseDialogTitle"),
                                                                  FileChooserDescriptorFactory.createSingleLocalFileDescriptor(),
                                                                  new NotNullProducer<List<String>>() {
                                                                    @Override
                                                                    @NotNull
                                                                    public List<String> produce() {
                                                                      // A LinkedHashSet drops a VirtualFile that both
                                                                      // sources report, so each path appears once in the
                                                                      // history.
                                                                      final Set<VirtualFile> files = ContainerUtil.newLinkedHashSet();
                                                                      files.addAll(GruntService.getInstance().detectAllBuildfiles(project));
                                                                      files.addAll(GruntfileManager.getInstance(project).getBuildfiles());
                                                                      final List<String> filePaths =
                                                                        ContainerUtil.newArrayListWithCapacity(files.size());
                                                                      for (VirtualFile file : files) {
                                                                        // Converts to the platform's separator so paths read
                                                                        // natively; on Windows "/a/Gruntfile.js" becomes
                                                                        // "\a\Gruntfile.js".
                                                                        filePaths.add(FileUtil.toSystemDependentName(file.getPath()));
                                                                      }
                                                                      Collections.sort(filePaths);
                                                                      return filePaths;
                                                                    }
                                                                  });
  }

  @NotNull
  private TextFieldWithHistory createTasksField() {
    final TextFieldWithHistory field = new TextFieldWithHistory();
    field.setMinimumAndPreferredWidth(0);
    field.setHistorySize(-1);
    // Holds the Gruntfile the current dropdown contents came from. It lets a repeated popup for
    // the same file skip reloading, and lets late async results for a different file be ignored.
    final Ref<VirtualFile> lastGruntfileRef = Ref.create();
    field.addPopupMenuListener(new PopupMenuListenerAdapter() {
      @Override
      public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
        final VirtualFile gruntfile = LocalFileSystem.getInstance().findFileByPath(
          myGruntfileTextFieldWithBrowseButton.getChildComponent().getText());
        // A missing, invalid or directory path empties the dropdown and clears the remembered
        // file, so a later valid path is loaded again instead of being treated as unchanged.
        if (gruntfile == null || !gruntfile.isValid() || gruntfile.isDirectory()) {
          SwingHelper.setHistory(field, Collections.<String>emptyList(), false);
          lastGruntfileRef.set(null);
          return;
        }

        // Same Gruntfile as last time: the dropdown already holds its tasks (or a fetch for it is
        // pending), so nothing is done.
        if (gruntfile.equals(lastGruntfileRef.get())) {
          return;
        }
        // Recorded before any fetch starts, so the callbacks below can tell whether the user has
        // since switched to another Gruntfile.
        lastGruntfileRef.set(gruntfile);

        final GruntfileManager gruntfileManager = GruntfileManager.getInstance(myProject);
        final GruntfileStructure structure = gruntfileManager.getCachedStructure(gruntfile);
        if (structure != null) {
          // Cached structure is used directly. Task names pass through JsbtUtil.encodeNames before
          // becoming history entries.
          SwingHelper.setHistory(field, JsbtUtil.encodeNames(structure.getTaskNames()), false);
        }
        else {
          // No cached structure, so tasks are fetched through the manager. The consumer receives
          // either the structure or a JsbtTaskFetchException.
          gruntfileManager.fetchGruntStructure(gruntfile, new CatchingConsumer<GruntfileStructure, JsbtTaskFetchException>() {
            @Override
            public void consume(GruntfileStructure structure) {
              final List<String> taskNames = structure.getTaskNames();
              // Applies the names only if this Gruntfile is still the remembered one. Otherwise a
              // slow fetch for an older file would overwrite the list for the current file.
              if (gruntfile.equals(lastGruntfileRef.get())) {
                field.setHistory(JsbtUtil.encodeNames(taskNames));
              }
            }

            @Override
            public void consume(JsbtTaskFetchException e) {
              // On failure the list is cleared only for the still-current file. The warning is
              // logged in every case, even when the result is discarded.
              if (gruntfile.equals(lastGruntfileRef.get())) {
                SwingHelper.setHistory(field, Collections.<String>emptyList(), false);
              }
              LOG.warn("Cannot load grunt tasks for " + gruntfile.getPath(), e);
            }
          });
        }
      }
    });
    return field;
  }

  @NotNull
  @Override
  protected JComponent createEditor() {
    return myPanel;
  }

  @Override
  protected void resetEditorFrom(final GruntRunConfiguration specificRc) {
    final GruntRunSettings runSettings = specificRc.getRunSettings();
    final NodeJsInterpreterRef interpreterRef = runSettings.getInterpreterRef();
    final GruntNonSharedSettings nonSharedSettings =
      GruntNonSharedSettingsManager.getInstance(myProject).get(interpreterRef.resolve(myProject), specificRc.getGruntfile());

    myNodeInterpreterField.setInterpreterRef(interpreterRef);
    myNodeOptionsEditor.setText(runSettings.getNodeOptions());
    // setTextAndAddToHistory puts the stored value in the dropdown as well as in the text, so it
    // stays selectable after the user types something else.
    myGruntCliPackageDirTextFieldWithBrowseButton.setTextAndAddToHistory(nonSharedSettings.getGruntCliPackageDirPath());
    myGruntfileTextFieldWithBrowseButton.setTextAndAddToHistory(runSettings.getGruntfilePath());
    // ParametersListUtil.join quotes names that contain spaces; ["build", "my task"] becomes build
    // "my task", which parse in applyEditorTo splits back into the same two tasks.
    myTasksField.setTextAndAddToHistory(ParametersListUtil.join(runSettings.getTasks()));
    myForceCheckbox.setSelected(runSettings.isForceExecution());
    myVerboseCheckbox.setSelected(runSettings.isVerboseMode());
    myEnvVarsComponent.setData(runSettings.getEnvData());

    // Resizing runs only when the form sits in a SingleConfigurableEditor dialog; the interpreter
    // field and the two path fields are widened to fit their text.
    if (DialogWrapper.findInstance(myPanel) instanceof SingleConfigurableEditor) {
      myNodeInterpreterField.setPreferredWidthToFitText();
      SwingHelper.resizeDialogToFitTextFor(myGruntfileTextFieldWithBrowseButton, myGruntCliPackageDirTextFieldWithBrowseButton);
    }
  }

  @Override
  protected void applyEditorTo(final GruntRunConfiguration specificRc)
    throws ConfigurationException {
    final GruntNonSharedSettingsManager nonSharedSettingsManager = GruntNonSharedSettingsManager.getInstance(myProject);
    // The CLI package directory is saved through the non-shared settings manager before the
    // builder runs and is not part of GruntRunSettings.
    nonSharedSettingsManager.set(myGruntCliPackageDirTextFieldWithBrowseButton.getChildComponent().getText());

    final GruntRunSettings.Builder builder = new GruntRunSettings.Builder();
    builder.setInterpreterRef(myNodeInterpreterField.getInterpreterRef());
    builder.setNodeOptions(myNodeOptionsEditor.getText());
    builder.setGruntfilePath(myGruntfileTextFieldWithBrowseButton.getChildComponent().getText());
    // Blank or whitespace-only text yields an empty task list without calling the parser; other
    // text is split on whitespace with quoted parts kept whole, e.g. a "b c" gives [a, b c].
    List<String> tasks = Collections.emptyList();
    final String tasksText = myTasksField.getText();
    if (!StringUtil.isEmptyOrSpaces(tasksText)) {
      tasks = ParametersListUtil.parse(tasksText);
    }
    builder.setTasks(tasks);
    builder.setForceExecution(myForceCheckbox.isSelected());
    builder.setVerboseMode(myVerboseCheckbox.isSelected());
    builder.setEnvData(myEnvVarsComponent.getData());
    // The configuration gets a freshly built settings object holding every field's current value,
    // in place of its old settings.
    specificRc.setRunSettings(builder.build());
  }
}

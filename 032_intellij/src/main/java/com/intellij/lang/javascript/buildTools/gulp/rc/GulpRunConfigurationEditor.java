/*
 * Builds the settings form for a gulp run configuration and moves values between that form and a
 * GulpRunConfiguration. resetEditorFrom fills the fields from the configuration's run settings
 * plus the gulp package directory held by GulpNonSharedSettingsManager. applyEditorTo writes the
 * package directory back to that manager and builds fresh run settings from the other fields. The
 * gulpfile and gulp package fields compute sorted suggestion lists on demand. The tasks field
 * loads task names for whichever gulpfile the gulpfile field names each time its popup opens,
 * using a cached structure or fetching one asynchronously. The argument, options and package field
 * factories are static and need no editor instance.
 */
package com.intellij.lang.javascript.buildTools.gulp.rc;

import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.buildTools.base.ComponentWithEmptyBrowseButton;
import com.intellij.lang.javascript.buildTools.base.JsbtFileStructure;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskFetchException;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.lang.javascript.buildTools.gulp.GulpService;
import com.intellij.lang.javascript.buildTools.gulp.GulpfileManager;
import com.intellij.lang.javascript.buildTools.gulp.GulpfileStructure;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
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

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.event.PopupMenuEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GulpRunConfigurationEditor extends SettingsEditor<GulpRunConfiguration> {

  private static final Logger LOG = Logger.getInstance(GulpRunConfigurationEditor.class);

  @NotNull private final Project myProject;
  @NotNull private final TextFieldWithHistoryWithBrowseButton myGulpfileTextFieldWithBrowseButton;
  @NotNull private final TextFieldWithHistory myTasksField;
  @NotNull private final RawCommandLineEditor myArguments;
  @NotNull private final NodeJsInterpreterField myNodeInterpreterField;
  @NotNull private final RawCommandLineEditor myNodeOptionsEditor;
  @NotNull private final TextFieldWithHistoryWithBrowseButton myGulpPackageTextFieldWithBrowseButton;
  @NotNull private final EnvironmentVariablesTextFieldWithBrowseButton myEnvVarsComponent;
  @NotNull private final JPanel myPanel;

  public GulpRunConfigurationEditor(@NotNull Project project) {
    myProject = project;
    myGulpfileTextFieldWithBrowseButton = createGulpfileFieldWithBrowseButton(project);
    myTasksField = createTasksField();
    myArguments = createArgumentsEditor();
    myNodeInterpreterField = new NodeJsInterpreterField(project, false);
    myNodeOptionsEditor = createNodeOptionsEditor();
    // Passing no context gulpfile makes the package-dir suggestions search from the project base
    // directory rather than from the selected gulpfile.
    myGulpPackageTextFieldWithBrowseButton = createGulpPackageDirTextFieldWithBrowseButton(project, null);
    myEnvVarsComponent = new EnvironmentVariablesTextFieldWithBrowseButton();

    // Fields above the separator describe what gulp runs (gulpfile, tasks, arguments); those below
    // describe how node and gulp are launched.
    myPanel = FormBuilder.createFormBuilder()
      .setAlignLabelOnRight(false)
      .setHorizontalGap(10)
      .setVerticalGap(4)
      .addLabeledComponent(JSBundle.message("gulp.rc.gulpfile.label"), myGulpfileTextFieldWithBrowseButton)
      .addLabeledComponent(JSBundle.message("gulp.rc.tasks.label"), ComponentWithEmptyBrowseButton.wrap(myTasksField))
      .addLabeledComponent(JSBundle.message("gulp.rc.arguments.label"), myArguments)
      .addComponent(new JSeparator(), 8)
      .addLabeledComponent(JSBundle.message("gulp.rc.nodeInterpreter.label"), myNodeInterpreterField, 8)
      .addLabeledComponent(JSBundle.message("gulp.rc.nodeOptions.label"), myNodeOptionsEditor)
      .addLabeledComponent(JSBundle.message("gulp.rc.gulpPackage.label"), myGulpPackageTextFieldWithBrowseButton)
      .addLabeledComponent(JSBundle.message("gulp.rc.environmentVariables.label"), myEnvVarsComponent)
      .getPanel();
  }

  @NotNull
  public static RawCommandLineEditor createArgumentsEditor() {
    RawCommandLineEditor arguments = new RawCommandLineEditor();
    arguments.setDialogCaption("Task Arguments");
    return arguments;
  }

  @NotNull
  public static TextFieldWithHistoryWithBrowseButton createGulpPackageDirTextFieldWithBrowseButton(@NotNull final Project project,
                                                                                                   @Nullable final VirtualFile contextGulpfile) {
    return SwingHelper.createTextFieldWithHistoryWithBrowseButton(
      project, JSBundle.message("gulp.rc.gulpPackage.browseDialogTitle"),
      FileChooserDescriptorFactory.createSingleFolderDescriptor(),
      new NotNullProducer<List<String>>() {

        @Override
        @NotNull
        public List<String> produce() {
          // Computed when suggestions are requested, so the list reflects node modules present at
          // that moment; sorting in place works because detectAllGulpPackageDirs returns a newly
          // built ArrayList.
          List<String> gulpExePaths = GulpNonSharedSettingsManager.getInstance(project).detectAllGulpPackageDirs(contextGulpfile);
          Collections.sort(gulpExePaths);
          return gulpExePaths;
        }
      });
  }

  @NotNull
  public static RawCommandLineEditor createNodeOptionsEditor() {
    RawCommandLineEditor nodeOptionsEditor = new RawCommandLineEditor();
    nodeOptionsEditor.setDialogCaption("Node Options");
    return nodeOptionsEditor;
  }

  @NotNull
  private static TextFieldWithHistoryWithBrowseButton createGulpfileFieldWithBrowseButton(@NotNull final Project project) {
    return SwingHelper.createTextFieldWithHistoryWithBrowseButton(
      project, JSBundle.message("gulp.rc.gulpfile.browseDialogTitle"),
      FileChooserDescriptorFactory.createSingleLocalFileDescriptor(),
      new NotNullProducer<List<String>>() {

        @Override
        @NotNull
        public List<String> produce() {
          // Every detected gulpfile is shown with platform-specific separators and sorted by path
          // so the suggestion order is stable between openings.
          Collection<VirtualFile> gulpfiles = GulpService.getInstance().detectAllBuildfiles(project);
          List<String> gulpfilePaths = ContainerUtil.newArrayList();
          for (VirtualFile gulpfile : gulpfiles) {
            gulpfilePaths.add(FileUtil.toSystemDependentName(gulpfile.getPath()));
          }
          Collections.sort(gulpfilePaths);
          return gulpfilePaths;
        }
      });
  }

  @NotNull
  private TextFieldWithHistory createTasksField() {
    final TextFieldWithHistory field = new TextFieldWithHistory();
    // A minimum and preferred width of 0 lets the field shrink to whatever width the form layout
    // assigns.
    field.setMinimumAndPreferredWidth(0);
    field.setHistorySize(-1);
    // Remembers which gulpfile the task list currently belongs to, so reopening the popup for the
    // same file reuses the loaded names; it is reset to null when the file is unusable or the
    // fetch fails so the next opening tries again.
    final Ref<VirtualFile> lastGulpfileRef = Ref.create();
    field.addPopupMenuListener(new PopupMenuListenerAdapter() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        // Reads the gulpfile field's current text each time the popup opens, so the task list
        // follows edits made after the editor was reset.
        VirtualFile gulpfile = LocalFileSystem.getInstance().findFileByPath(
          myGulpfileTextFieldWithBrowseButton.getChildComponent().getText());
        // A missing, invalid or directory path clears the suggestions instead of leaving tasks
        // from a previously chosen gulpfile.
        if (gulpfile == null || !gulpfile.isValid() || gulpfile.isDirectory()) {
          SwingHelper.setHistory(field, Collections.<String>emptyList(), false);
          lastGulpfileRef.set(null);
          return;
        }
        if (gulpfile.equals(lastGulpfileRef.get())) {
          return;
        }
        // Recorded before fetching, so opening the popup again while a fetch for the same gulpfile
        // is running does not start a second fetch.
        lastGulpfileRef.set(gulpfile);
        GulpfileManager gulpfileManager = GulpfileManager.getInstance(myProject);
        GulpfileStructure structure = gulpfileManager.getCachedStructure(gulpfile);
        if (structure != null) {
          // Task names are passed through JsbtUtil.encodeNames before being offered, so what
          // appears in the list matches what applyEditorTo will later parse.
          SwingHelper.setHistory(field, JsbtUtil.encodeNames(structure.getTaskNames()), false);
        }
        else {
          // The fetch reports back through the callback, so the popup may first show an empty or
          // stale list and be filled once the structure arrives.
          gulpfileManager.fetchStructure(gulpfile, new CatchingConsumer<JsbtFileStructure, JsbtTaskFetchException>() {
            @Override
            public void consume(JsbtFileStructure structure) {
              field.setHistory(JsbtUtil.encodeNames(structure.getTaskNames()));
            }

            @Override
            public void consume(JsbtTaskFetchException e) {
              SwingHelper.setHistory(field, Collections.<String>emptyList(), false);
              // Clears the marker only if it still names this gulpfile, so a failure for an older
              // file cannot erase the marker for a newer selection.
              if (gulpfile.equals(lastGulpfileRef.get())) lastGulpfileRef.set(null);
              LOG.warn("Cannot load gulp tasks for " + gulpfile.getPath(), e);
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
  protected void resetEditorFrom(GulpRunConfiguration gulpRc) {
    GulpRunSettings runSettings = gulpRc.getRunSettings();
    NodeJsInterpreterRef nodeInterpreterRef = runSettings.getInterpreterRef();
    // The package directory comes from the project-level manager, not the configuration; this get
    // call may run detection and persist its result the first time.
    GulpNonSharedSettings nonSharedSettings = GulpNonSharedSettingsManager.getInstance(myProject).get(nodeInterpreterRef.resolve(myProject),
                                                                                                      gulpRc.getGulpfile());
    myNodeInterpreterField.setInterpreterRef(nodeInterpreterRef);
    myNodeOptionsEditor.setText(runSettings.getNodeOptions());
    myGulpPackageTextFieldWithBrowseButton.setTextAndAddToHistory(nonSharedSettings.getGulpPackageDirPath());
    myGulpfileTextFieldWithBrowseButton.setTextAndAddToHistory(runSettings.getGulpfilePath());
    // The task list is joined into one command-line string, the inverse of the parse in
    // applyEditorTo; for example ["build", "watch"] becomes "build watch".
    myTasksField.setTextAndAddToHistory(ParametersListUtil.join(runSettings.getTasks()));
    myArguments.setText(runSettings.getArguments());
    myEnvVarsComponent.setData(runSettings.getEnvData());
    // Runs after all fields are filled, because the widths are computed from their text.
    updatePreferredWidth();
  }

  private void updatePreferredWidth() {
    final DialogWrapper dialogWrapper = DialogWrapper.findInstance(myPanel);
    // Resizing happens only when the editor sits in a SingleConfigurableEditor dialog; in any
    // other host the fields keep their layout widths.
    if (dialogWrapper instanceof SingleConfigurableEditor) {
      SwingHelper.setPreferredWidthToFitText(myGulpfileTextFieldWithBrowseButton);
      myNodeInterpreterField.setPreferredWidthToFitText();
      SwingHelper.setPreferredWidthToFitText(myGulpPackageTextFieldWithBrowseButton);
      // Deferred so the dialog is resized after the new preferred widths take effect;
      // ModalityState.any lets it run while the modal dialog is showing.
      ApplicationManager.getApplication().invokeLater(new Runnable() {
        @Override
        public void run() {
          SwingHelper.adjustDialogSizeToFitPreferredSize(dialogWrapper);
        }
      }, ModalityState.any());
    }
  }

  @Override
  protected void applyEditorTo(GulpRunConfiguration gulpRc) throws ConfigurationException {
    // The package directory is saved straight to the project-level manager rather than into the
    // run configuration, so it takes effect even if building the run settings below fails.
    GulpNonSharedSettingsManager.getInstance(myProject).set(myGulpPackageTextFieldWithBrowseButton.getChildComponent().getText());
    GulpRunSettings.Builder runSettingsBuilder = new GulpRunSettings.Builder();
    runSettingsBuilder.setInterpreterRef(myNodeInterpreterField.getInterpreterRef());
    runSettingsBuilder.setNodeOptions(myNodeOptionsEditor.getText());
    runSettingsBuilder.setGulpfilePath(myGulpfileTextFieldWithBrowseButton.getChildComponent().getText());
    List<String> tasks = Collections.emptyList();
    String tasksText = myTasksField.getText();
    // Blank text gives an empty task list; otherwise the text is split like a command line, so
    // "build  watch" yields ["build", "watch"] and quoted names containing spaces stay whole.
    if (!StringUtil.isEmptyOrSpaces(tasksText)) {
      tasks = ParametersListUtil.parse(tasksText);
    }
    runSettingsBuilder.setTasks(tasks);
    runSettingsBuilder.setArguments(myArguments.getText());
    runSettingsBuilder.setEnvData(myEnvVarsComponent.getData());
    // A new settings object is built from every field each time, replacing the configuration's
    // settings as a whole rather than editing them.
    gulpRc.setRunSettings(runSettingsBuilder.build());
  }
}

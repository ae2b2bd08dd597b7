/*
 * Builds the settings form for a Gulp run configuration and copies values between that form and
 * the configuration. The constructor creates each field and lays them out in one panel.
 * resetEditorFrom fills the fields from the configuration's run settings and from project-level
 * non-shared settings, and applyEditorTo writes them back the same way, split between the two
 * stores. The tasks field loads its drop-down suggestions lazily from whatever gulpfile path is
 * typed in the gulpfile field at the moment the drop-down opens. Three of the field factories are
 * public and static, so they need no editor instance.
 */
package com.intellij.lang.javascript.buildTools.gulp.rc;

import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton;
import com.intellij.javascript.nodejs.NodeUIUtil;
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
import com.intellij.util.ui.ReadonlyFieldWithHistoryWithBrowseButton;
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

  private final Project myProject;

  /**
   * Its current text is also read by the tasks field's drop-down listener to find the gulpfile
   * whose task names to suggest.
   */
  private final TextFieldWithHistoryWithBrowseButton myGulpfileTextFieldWithBrowseButton;
  private final TextFieldWithHistory myTasksField;
  private final RawCommandLineEditor myArguments;
  private final ReadonlyFieldWithHistoryWithBrowseButton myNodeInterpreterTextFieldWithBrowseButton;
  private final RawCommandLineEditor myNodeOptionsEditor;
  private final TextFieldWithHistoryWithBrowseButton myGulpPackageTextFieldWithBrowseButton;
  private final EnvironmentVariablesTextFieldWithBrowseButton myEnvVarsComponent;
  private final JPanel myPanel;

  public GulpRunConfigurationEditor(@NotNull Project project) {
    myProject = project;
    myGulpfileTextFieldWithBrowseButton = createGulpfileFieldWithBrowseButton(project);
    myTasksField = createTasksField();
    myArguments = createArgumentsEditor();
    myNodeInterpreterTextFieldWithBrowseButton = NodeUIUtil.createNodeInterpreterTextField(project);
    myNodeOptionsEditor = createNodeOptionsEditor();
    myGulpPackageTextFieldWithBrowseButton = createGulpPackageDirTextFieldWithBrowseButton(project, null);
    myEnvVarsComponent = new EnvironmentVariablesTextFieldWithBrowseButton();

    // The separator, with an extra top gap of 8, splits the gulpfile, task and argument rows from
    // the Node interpreter, options, package and environment rows.
    myPanel = FormBuilder.createFormBuilder()
      .setAlignLabelOnRight(false)
      .setHorizontalGap(10)
      .setVerticalGap(4)
      .addLabeledComponent(JSBundle.message("gulp.rc.gulpfile.label"), myGulpfileTextFieldWithBrowseButton)
      .addLabeledComponent(JSBundle.message("gulp.rc.tasks.label"), ComponentWithEmptyBrowseButton.wrap(myTasksField))
      .addLabeledComponent(JSBundle.message("gulp.rc.arguments.label"), myArguments)
      .addComponent(new JSeparator(), 8)
      .addLabeledComponent(JSBundle.message("gulp.rc.nodeInterpreter.label"), myNodeInterpreterTextFieldWithBrowseButton.getComponent(), 8)
      .addLabeledComponent(JSBundle.message("gulp.rc.nodeOptions.label"), myNodeOptionsEditor)
      .addLabeledComponent(JSBundle.message("gulp.rc.gulpPackage.label"), myGulpPackageTextFieldWithBrowseButton)
      .addLabeledComponent(JSBundle.message("gulp.rc.environmentVariables.label"), myEnvVarsComponent)
      .getPanel();
  }

  @NotNull
  public static RawCommandLineEditor createArgumentsEditor() {
    RawCommandLineEditor editor = new RawCommandLineEditor();
    editor.setDialogCaption("Task Arguments");
    return editor;
  }

  @NotNull
  public static TextFieldWithHistoryWithBrowseButton createGulpPackageDirTextFieldWithBrowseButton(@NotNull final Project project,
                                                                                                  @Nullable final VirtualFile contextGulpfile) {
    // The history suggestions are the gulp package directories detected for the project, produced
    // on demand by the producer below.
    return SwingHelper.createTextFieldWithHistoryWithBrowseButton(project, JSBundle.message("gulp.rc.gulpPackage.browseDialogTitle"),
                                                                  FileChooserDescriptorFactory.createSingleFolderDescriptor(),
                                                                  new NotNullProducer<List<String>>() {
      @Override
      public
      @NotNull
      List<String> produce() {
        List<String> gulpExePaths = GulpNonSharedSettingsManager.getInstance(project).detectAllGulpPackageDirs();
        // Sorting gives the suggestion list a stable alphabetical order.
        Collections.sort(gulpExePaths);
        return gulpExePaths;
      }
    });
  }

  @NotNull
  public static RawCommandLineEditor createNodeOptionsEditor() {
    RawCommandLineEditor editor = new RawCommandLineEditor();
    editor.setDialogCaption("Node Options");
    return editor;
  }

  @NotNull
  private static TextFieldWithHistoryWithBrowseButton createGulpfileFieldWithBrowseButton(final @NotNull Project project) {
    return SwingHelper.createTextFieldWithHistoryWithBrowseButton(project, JSBundle.message("gulp.rc.gulpfile.browseDialogTitle"),
                                                                  FileChooserDescriptorFactory.createSingleLocalFileDescriptor(),
                                                                  new NotNullProducer<List<String>>() {
      @Override
      public
      @NotNull
      List<String> produce() {
        // Detected build files are turned into system-dependent paths, so suggestions look like
        // paths the user types or picks with the browse button.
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
    // A zero minimum and preferred width lets the form layout decide how wide the tasks field is.
    field.setMinimumAndPreferredWidth(0);
    field.setHistorySize(-1);

    // Holds the gulpfile whose task names were last requested, so reopening the drop-down for the
    // same file skips reloading, and asynchronous results can tell whether they are stale.
    final Ref<VirtualFile> lastGulpfileRef = Ref.create();
    field.addPopupMenuListener(new PopupMenuListenerAdapter() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        // The path is resolved each time the drop-down opens, so edits to the gulpfile field are
        // picked up without any extra listener.
        final VirtualFile gulpfile = LocalFileSystem.getInstance().findFileByPath(myGulpfileTextFieldWithBrowseButton.getChildComponent().getText());
        // For a missing, invalid or directory path the suggestions are cleared, and the cached
        // file is reset so that a later valid path always triggers a load.
        if (gulpfile == null || !gulpfile.isValid() || gulpfile.isDirectory()) {
          SwingHelper.setHistory(field, Collections.<String>emptyList(), false);
          lastGulpfileRef.set(null);
          return;
        }
        // If the same file was already requested, the current suggestions stay; this also holds
        // while an earlier fetch for that file is still running.
        if (gulpfile.equals(lastGulpfileRef.get())) {
          return;
        }
        // Recorded before fetching so the callbacks below can compare against it.
        lastGulpfileRef.set(gulpfile);

        final GulpfileManager gulpfileManager = GulpfileManager.getInstance(myProject);
        // A cached structure fills the suggestions at once; otherwise the structure is fetched and
        // the suggestions are filled in the callback.
        final GulpfileStructure structure = gulpfileManager.getCachedStructure(gulpfile);
        if (structure != null) {
          SwingHelper.setHistory(field, JsbtUtil.encodeNames(structure.getTaskNames()), false);
        }
        else {
          gulpfileManager.fetchStructure(gulpfile, new CatchingConsumer<JsbtFileStructure, JsbtTaskFetchException>() {
            @Override
            public void consume(JsbtFileStructure structure) {
              // Drops stale results: if a fetch for file A is running and the user switches to
              // file B and reopens the drop-down, the reference now holds B, so A's task names are
              // ignored.
              if (gulpfile.equals(lastGulpfileRef.get())) {
                field.setHistory(JsbtUtil.encodeNames(structure.getTaskNames()));
              }
            }

            @Override
            public void consume(JsbtTaskFetchException e) {
              if (gulpfile.equals(lastGulpfileRef.get())) {
                SwingHelper.setHistory(field, Collections.<String>emptyList(), false);
              }
              // The warning is logged even when the failed fetch belongs to a gulpfile that is no
              // longer selected.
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
    // The Node interpreter and gulp package directory come from the project-level non-shared
    // settings, not from the configuration; the remaining fields come from its run settings.
    GulpRunSettings runSettings = gulpRc.getRunSettings();
    GulpNonSharedSettings nonSharedSettings = GulpNonSharedSettingsManager.getInstance(myProject).get();

    myNodeInterpreterTextFieldWithBrowseButton.set(nonSharedSettings.getNodeInterpreterPath());
    myNodeOptionsEditor.setText(runSettings.getNodeOptions());
    myGulpPackageTextFieldWithBrowseButton.setTextAndAddToHistory(nonSharedSettings.getGulpPackageDirPath());
    myGulpfileTextFieldWithBrowseButton.setTextAndAddToHistory(runSettings.getGulpfilePath());
    // Task names are joined with ParametersListUtil so names containing spaces are quoted, e.g.
    // build and copy files become build "copy files", which applyEditorTo parses back into the
    // same two names.
    myTasksField.setTextAndAddToHistory(ParametersListUtil.join(runSettings.getTasks()));
    myArguments.setText(runSettings.getArguments());
    myEnvVarsComponent.setData(runSettings.getEnvData());

    // Runs after all texts are set, because the preferred widths are fitted to those texts.
    updatePreferredWidth();
  }

  /**
   * Widens the path fields to fit their text and then resizes the dialog, but only when the form
   * sits inside a SingleConfigurableEditor dialog.
   */
  private void updatePreferredWidth() {
    final DialogWrapper dialogWrapper = DialogWrapper.findInstance(myPanel);
    if (dialogWrapper instanceof SingleConfigurableEditor) {
      SwingHelper.setPreferredWidthToFitText(myGulpfileTextFieldWithBrowseButton);
      myNodeInterpreterTextFieldWithBrowseButton.setPreferredWidthToFitText();
      SwingHelper.setPreferredWidthToFitText(myGulpPackageTextFieldWithBrowseButton);
      // The resize is deferred so it runs after the new preferred sizes take effect;
      // ModalityState.any() lets it run while the modal dialog is open.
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
    // These two values go to the project-level non-shared settings at once, so the change applies
    // beyond this one configuration.
    GulpNonSharedSettingsManager.getInstance(myProject).set(
      myNodeInterpreterTextFieldWithBrowseButton.get(),
      myGulpPackageTextFieldWithBrowseButton.getChildComponent().getText());

    GulpRunSettings.Builder builder = new GulpRunSettings.Builder();
    builder.setNodeOptions(myNodeOptionsEditor.getText());
    builder.setGulpfilePath(myGulpfileTextFieldWithBrowseButton.getChildComponent().getText());
    // Blank or whitespace-only text gives an empty task list; otherwise ParametersListUtil splits
    // on whitespace while keeping quoted names together.
    List<String> tasks = Collections.emptyList();
    final String tasksText = myTasksField.getText();
    if (!StringUtil.isEmptyOrSpaces(tasksText)) {
      tasks = ParametersListUtil.parse(tasksText);
    }
    builder.setTasks(tasks);
    builder.setArguments(myArguments.getText());
    builder.setEnvData(myEnvVarsComponent.getData());

    // The configuration's run settings are replaced as a whole by the newly built object.
    gulpRc.setRunSettings(builder.build());
  }
}

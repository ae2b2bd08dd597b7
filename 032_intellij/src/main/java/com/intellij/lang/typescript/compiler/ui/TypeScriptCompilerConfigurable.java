/*
 * Provides the project's TypeScript settings page: it builds a Swing form on demand, loads the
 * stored compiler and tsconfig settings into it, reports whether the widgets differ from those
 * settings, and writes them back. The outer class passes each settings-page call to the inner
 * holder, and each of those calls returns early while no form exists. Change listeners on the
 * compiler checkbox and the manual/tsconfig radio pair both go through setComponentsEnable, so
 * nested panels and path fields follow a single enable rule. On apply, settings are written under
 * the compiler service's start lock. For non-default projects the compiler is then restarted and
 * editor notifications are refreshed later on the UI thread. The Node interpreter is stored as
 * null whenever it equals the one found on PATH.
 */
package com.intellij.lang.typescript.compiler.ui;

import com.intellij.icons.AllIcons;
import com.intellij.ide.util.scopeChooser.ScopeChooserCombo;
import com.intellij.javascript.nodejs.NodeDetectionUtil;
import com.intellij.javascript.nodejs.NodeUIUtil;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.TypeScriptFileType;
import com.intellij.lang.typescript.TypeScriptSettings;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.EditorNotifications;
import com.intellij.ui.TitledSeparator;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBRadioButton;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.ReadonlyFieldWithHistoryWithBrowseButton;
import com.intellij.util.ui.SwingHelper;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptCompilerConfigurable implements SearchableConfigurable {

  /**
   * Identifier that getId returns for this page.
   */
  public static final String TYPESCRIPT_CONFIG_ID = "settings.typescriptcompiler";
  private final Project myProject;

  private final TypeScriptCompilerSettings myCompilerSettings;
  private final TypeScriptSettings mySettings;

  /**
   * Stays null until createComponent first runs; apply, reset and isModified treat null as "no
   * form yet". Being volatile makes the write visible to other threads.
   */
  private volatile UIHolder myUIHolder;

  /**
   * Owns every widget and maps it to and from the two settings objects. All fields are assigned
   * only during construction, by the constructor and its builder helpers.
   */
  private final class UIHolder {

    private JCheckBox myEnableTypeScriptCompilerCheckBox;
    private JBTextField myCompilerParamsTextField;
    private ReadonlyFieldWithHistoryWithBrowseButton myNodeInterpreterTextField;
    private ScopeChooserCombo myScopeChooserCombo;
    private JPanel myCompilerComponentPanel;
    private JPanel myPanel;
    private JCheckBox myGenerateSourceMapCheckBox;
    private JCheckBox myTrackFileSystemChanges;
    private JCheckBox myHasOutDirectoryCheckbox;
    private TextFieldWithBrowseButton myOutDirectory;
    private TypeScriptCompilerVersionPanel myVersionTextPanel;
    private JComponent myNoteMacroLabel;
    private JCheckBox myUseMainFileCheckbox;
    private TextFieldWithBrowseButton myMainFilePath;
    private JBLabel myMainFileErrorLabel;
    private JCheckBox myEnableTypeScriptConfigCheckBox;
    private JBRadioButton myRadioSetManual;
    private JBRadioButton myRadioUseConfigForCompiler;
    private JPanel myCompilerOptionsPanel;

    /**
     * Order matters here: setComponentsEnable and updateError read panels and fields that the two
     * builder helpers create, so both calls come only after every widget exists.
     */
    private UIHolder() {
      FormBuilder mainFormBuilder = FormBuilder.createFormBuilder();
      myEnableTypeScriptConfigCheckBox = new JCheckBox(JSBundle.message("typescript.config.configurable.options.enable"));
      myEnableTypeScriptCompilerCheckBox = new JCheckBox(JSBundle.message("typescript.compiler.configurable.options.enable"));

      mainFormBuilder.addComponent(new TitledSeparator("Common"));
      mainFormBuilder.addComponent(myEnableTypeScriptConfigCheckBox);
      mainFormBuilder.addComponent(new TitledSeparator("Compiler"));
      mainFormBuilder.addComponent(myEnableTypeScriptCompilerCheckBox);
      // A ChangeListener fires on every button-model change, not just on selection.
      // setComponentsEnable recomputes everything from current state, so repeated calls are
      // harmless.
      myEnableTypeScriptCompilerCheckBox.addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          setComponentsEnable(myEnableTypeScriptCompilerCheckBox.isSelected(),
                              myRadioUseConfigForCompiler.isSelected()
          );
        }
      });

      // Creates the interpreter field, the version panel, the file-system tracking checkbox and,
      // for non-default projects, the scope combo.
      FormBuilder compilerBuilder = createCompilerBuilder();

      myRadioSetManual = new JBRadioButton("Set options manually");
      myRadioUseConfigForCompiler = new JBRadioButton("Use tsconfig.json");

      compilerBuilder.addComponent(new TitledSeparator(""));
      // The manual radio takes the label column and the tsconfig radio takes the right column of
      // the same row.
      compilerBuilder.addLabeledComponent(myRadioSetManual, myRadioUseConfigForCompiler);
      // The group makes the two radios mutually exclusive; neither is selected until reset picks
      // one.
      ButtonGroup group = new ButtonGroup();
      group.add(myRadioUseConfigForCompiler);
      group.add(myRadioSetManual);

      // Only the tsconfig radio has a listener. Selecting the manual radio deselects it through
      // the group, which fires this listener as well.
      myRadioUseConfigForCompiler.addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          setComponentsEnable(myEnableTypeScriptCompilerCheckBox.isSelected(),
                              myRadioUseConfigForCompiler.isSelected()
          );
        }
      });

      // The options panel is nested and indented inside the compiler panel, so choosing tsconfig
      // can disable only the options while the interpreter, version and scope rows stay usable.
      FormBuilder compilerOptionsBuilder = createCompilerOptionsBuilder();
      myCompilerOptionsPanel = compilerOptionsBuilder.getPanel();
      myCompilerOptionsPanel.setBorder(JBUI.Borders.emptyLeft(25));

      // Placing the panel at NORTH of a BorderLayout keeps it at its preferred height instead of
      // stretching it.
      JPanel compilerOptionsWrapper = new JPanel(new BorderLayout());
      compilerOptionsWrapper.add(myCompilerOptionsPanel, BorderLayout.NORTH);

      compilerBuilder.addComponent(compilerOptionsWrapper);

      myCompilerComponentPanel = compilerBuilder.getPanel();
      myCompilerComponentPanel.setBorder(JBUI.Borders.emptyLeft(25));
      JPanel restComponentsWrapper = new JPanel(new BorderLayout());
      restComponentsWrapper.add(myCompilerComponentPanel, BorderLayout.NORTH);
      mainFormBuilder.addComponent(restComponentsWrapper);

      // Sets the initial state. Both the checkbox and the tsconfig radio start unselected, so the
      // whole compiler section is disabled until reset loads real values.
      setComponentsEnable(myEnableTypeScriptCompilerCheckBox.isSelected(),
                          myRadioUseConfigForCompiler.isSelected());

      myPanel = new JPanel(new BorderLayout());
      myPanel.add(mainFormBuilder.getPanel(), BorderLayout.NORTH);

      updateError();
    }

    @NotNull
    private FormBuilder createCompilerBuilder() {
      FormBuilder compilerBuilder = FormBuilder.createFormBuilder();
      myNodeInterpreterTextField = NodeUIUtil.createNodeInterpreterTextField(myProject);
      compilerBuilder.addLabeledComponent("&Node interpreter:", myNodeInterpreterTextField.getComponent());

      myVersionTextPanel = new TypeScriptCompilerVersionPanel(myProject, myCompilerSettings);
      compilerBuilder.addLabeledComponent(JSBundle.message("typescript.compiler.configurable.options.version"), myVersionTextPanel);
      myTrackFileSystemChanges = new JCheckBox(JSBundle.message("typescript.compiler.configurable.options.track.file.system"));
      myTrackFileSystemChanges.setBorder(JBUI.Borders.empty());
      compilerBuilder.addComponent(myTrackFileSystemChanges);

      // The default project gets no scope combo. Null here makes apply, reset and isModified skip
      // the scope setting.
      if (!myProject.isDefault()) {
        myScopeChooserCombo = new ScopeChooserCombo();
        compilerBuilder.addLabeledComponent(JSBundle.message("typescript.compiler.configurable.options.scope"), myScopeChooserCombo);
      } else {
        myScopeChooserCombo = null;
      }
      return compilerBuilder;
    }

    @NotNull
    private FormBuilder createCompilerOptionsBuilder() {
      FormBuilder compilerOptionsBuilder = FormBuilder.createFormBuilder();
      myCompilerParamsTextField = new JBTextField();
      compilerOptionsBuilder.addLabeledComponent(JSBundle.message("typescript.compiler.configurable.options.command.line"), myCompilerParamsTextField);
      myGenerateSourceMapCheckBox = new JCheckBox(JSBundle.message("typescript.compiler.configurable.options.generate.source.map"));
      myGenerateSourceMapCheckBox.setBorder(JBUI.Borders.empty(0, 0, 10, 0));
      compilerOptionsBuilder.addComponent(myGenerateSourceMapCheckBox);

      // main file
      myUseMainFileCheckbox = new JCheckBox(JSBundle.message("typescript.compiler.configurable.options.compile.main"));
      myUseMainFileCheckbox.setBorder(JBUI.Borders.empty());
      myMainFilePath = new TextFieldWithBrowseButton();
      myMainFilePath.addBrowseFolderListener("Main File", "Choose main file", myProject,
                                             FileChooserDescriptorFactory.createSingleFileDescriptor(TypeScriptFileType.INSTANCE));
      // The path field is enabled only when the checkbox is both enabled and selected. A checkbox
      // that is selected but sits in a disabled options panel therefore keeps its field disabled.
      // The error label is re-evaluated on each change.
      myUseMainFileCheckbox.addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          boolean enabled = myUseMainFileCheckbox.isEnabled() && myUseMainFileCheckbox.isSelected();
          myMainFilePath.setEnabled(enabled);
          updateError();
        }
      });
      // The label sits in the right column under the main-file path. It stays empty and hidden
      // unless updateError finds a problem.
      myMainFileErrorLabel = new JBLabel(AllIcons.Actions.Lightning);
      compilerOptionsBuilder.addLabeledComponent(myUseMainFileCheckbox, myMainFilePath);
      JPanel panel = new JPanel(new BorderLayout());
      panel.add(myMainFileErrorLabel, BorderLayout.WEST);
      myMainFileErrorLabel.setBorder(JBUI.Borders.emptyLeft(8));
      UIUtil.applyStyle(UIUtil.ComponentStyle.SMALL, myMainFileErrorLabel);
      compilerOptionsBuilder.addComponentToRightColumn(panel);
      // out file
      myHasOutDirectoryCheckbox = new JCheckBox(JSBundle.message("typescript.compiler.configurable.options.output.path"));
      myHasOutDirectoryCheckbox.setBorder(JBUI.Borders.empty());
      myOutDirectory = new TextFieldWithBrowseButton();
      myOutDirectory.addBrowseFolderListener("Output Directory", "Choose output directory", myProject,
                                             FileChooserDescriptorFactory.createSingleFolderDescriptor());
      compilerOptionsBuilder.addLabeledComponent(myHasOutDirectoryCheckbox, myOutDirectory);

      myNoteMacroLabel = createMacroComponent();
      compilerOptionsBuilder.addComponent(myNoteMacroLabel);

      // Same rule as the main-file listener. The macro note is also dimmed together with the
      // output directory field.
      myHasOutDirectoryCheckbox.addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          boolean enabled = myHasOutDirectoryCheckbox.isEnabled() && myHasOutDirectoryCheckbox.isSelected();
          myOutDirectory.setEnabled(enabled);
          myNoteMacroLabel.setEnabled(enabled);
        }
      });
      return compilerOptionsBuilder;
    }

    /**
     * Renders the macro explanation and the macro list, joined by a space, as HTML. It uses the
     * titled-border font and the label colour so it matches the surrounding labels.
     */
    @NotNull
    private JEditorPane createMacroComponent() {
      Font font = UIUtil.getTitledBorderFont();
      JEditorPane viewer = SwingHelper.createHtmlViewer(true, font, null, null);
      String html =
        String.format("<html><head>%s</head><body>%s</body></html>",
                      UIUtil.getCssFontDeclaration(font, UIUtil.getLabelForeground(), null, null),
                      JSBundle.message("typescript.compiler.configurable.options.macro.text") + " " +
                      JSBundle.message("typescript.compiler.configurable.options.macro.list")
        );
      viewer.setText(html);
      viewer.setBorder(JBUI.Borders.emptyLeft(7));
      return viewer;
    }

    /**
     * The recursive calls switch every child of each panel, so the per-field lines after them
     * narrow the path fields back down. Example: compiler enabled, manual mode, output box
     * unchecked gives an enabled options panel but a disabled output field and note.
     */
    private void setComponentsEnable(boolean globalEnable, boolean useTSConfigCompiler) {
      UIUtil.setEnabled(myCompilerComponentPanel, globalEnable, true);
      UIUtil.setEnabled(myCompilerOptionsPanel, globalEnable && !useTSConfigCompiler, true);

      boolean enabledForOut = globalEnable && !useTSConfigCompiler && myHasOutDirectoryCheckbox.isSelected();
      myOutDirectory.setEnabled(enabledForOut);
      myNoteMacroLabel.setEnabled(enabledForOut);

      boolean enableForMainFile = globalEnable && !useTSConfigCompiler && myUseMainFileCheckbox.isSelected();
      myMainFilePath.setEnabled(enableForMainFile);
    }

    /**
     * Copies every widget into the settings. The output directory and main path texts are stored
     * even when their checkboxes are unchecked. An unselected scope is stored as "Project Files".
     * The version panel persists its own value.
     */
    private void apply() {
      myCompilerSettings.setImmediateCompileEnabled(myEnableTypeScriptCompilerCheckBox.isSelected());
      myCompilerSettings.setTypeScriptCompilerParams(myCompilerParamsTextField.getText());
      myCompilerSettings.setNodeInterpreter(getNodeInterpreterValueForStore());
      myCompilerSettings.setGenerateSourceMap(myGenerateSourceMapCheckBox.isSelected());
      myCompilerSettings.setHasOutDirectory(myHasOutDirectoryCheckbox.isSelected());
      myCompilerSettings.setOutDirectory(myOutDirectory.getText());
      myCompilerSettings.setMainFilePath(myMainFilePath.getText());
      myCompilerSettings.setUseMainFile(myUseMainFileCheckbox.isSelected());
      myCompilerSettings.setUseConfigForCompiler(myRadioUseConfigForCompiler.isSelected());
      if (myScopeChooserCombo != null) {
        String scopeName = myScopeChooserCombo.getSelectedScopeName();
        myCompilerSettings.setScopeName(scopeName == null ? "Project Files" : scopeName);
      }
      myCompilerSettings.setTrackFileSystemChanges(myTrackFileSystemChanges.isSelected());
      myVersionTextPanel.apply();
      mySettings.setUseConfig(myEnableTypeScriptConfigCheckBox.isSelected());
    }

    /**
     * Loads the stored settings into the widgets. Setting selections fires the listeners above, so
     * panel enablement is recomputed as values change.
     */
    private void reset() {
      myEnableTypeScriptCompilerCheckBox.setSelected(myCompilerSettings.isCompilerEnabled());
      myCompilerParamsTextField.setText(myCompilerSettings.getTypeScriptCompilerParams());
      // Shows the stored interpreter, otherwise the one detected on PATH, otherwise an empty
      // string.
      myNodeInterpreterTextField.set(StringUtil.notNullize(getNodeInterpreterValueForField()));
      myGenerateSourceMapCheckBox.setSelected(myCompilerSettings.isGenerateSourceMap());
      myEnableTypeScriptCompilerCheckBox.setSelected(myCompilerSettings.isCompilerEnabled());
      myCompilerParamsTextField.setText(myCompilerSettings.getTypeScriptCompilerParams());
      myGenerateSourceMapCheckBox.setSelected(myCompilerSettings.isGenerateSourceMap());

      boolean useConfigForCompiler = myCompilerSettings.isUseConfigForCompiler();
      // Both radios are set explicitly so exactly one is selected, even on the first reset after
      // construction.
      if (useConfigForCompiler) {
        myRadioUseConfigForCompiler.setSelected(true);
        myRadioSetManual.setSelected(false);
      } else {
        myRadioUseConfigForCompiler.setSelected(false);
        myRadioSetManual.setSelected(true);
      }

      myMainFilePath.setText(myCompilerSettings.getMainFilePath());
      myUseMainFileCheckbox.setSelected(myCompilerSettings.isUseMainFile());
      // Enablement is based on the checkbox's current enabled state, which the panel-level
      // listeners have already adjusted.
      boolean enableForMainFile = myUseMainFileCheckbox.isEnabled() && myUseMainFileCheckbox.isSelected();
      myMainFilePath.setEnabled(enableForMainFile);
      myHasOutDirectoryCheckbox.setSelected(myCompilerSettings.isHasOutDirectory());
      myOutDirectory.setText(myCompilerSettings.getOutDirectory());
      boolean enabledForOut = myHasOutDirectoryCheckbox.isEnabled() && myHasOutDirectoryCheckbox.isSelected();
      myOutDirectory.setEnabled(enabledForOut);
      myNoteMacroLabel.setEnabled(enabledForOut);
      if (myScopeChooserCombo != null) {
        // Fills the combo with the project's scopes and preselects the stored scope name.
        myScopeChooserCombo.init(myProject, false, false, myCompilerSettings.getScopeName());
      }
      myTrackFileSystemChanges.setSelected(myCompilerSettings.isTrackFileSystemChanges());
      myVersionTextPanel.resetValue();
      myEnableTypeScriptConfigCheckBox.setSelected(mySettings.isEnabledConfig());
      // Re-checks the main file now that its path and checkbox hold the stored values.
      updateError();
    }

    /**
     * While the main-file error is showing, this reports no changes regardless of other edits.
     * Otherwise it compares each widget with its stored value.
     */
    private boolean isModified() {

      updateError();
      if (myMainFileErrorLabel.isVisible()) {
        return false;
      }

      // Text fields go through nullize, so an empty field equals a stored null. Path texts count
      // only when their checkbox is selected: editing the output path while the box is unchecked
      // is not a change. The scope name is compared without nullize.
      return myEnableTypeScriptConfigCheckBox.isSelected() != mySettings.isEnabledConfig() ||
             myEnableTypeScriptCompilerCheckBox.isSelected() != myCompilerSettings.isCompilerEnabled() ||
             myTrackFileSystemChanges.isSelected() != myCompilerSettings.isTrackFileSystemChanges() ||
             myGenerateSourceMapCheckBox.isSelected() != myCompilerSettings.isGenerateSourceMap() ||
             myHasOutDirectoryCheckbox.isSelected() != myCompilerSettings.isHasOutDirectory() ||
             myRadioUseConfigForCompiler.isSelected() != myCompilerSettings.isUseConfigForCompiler() ||
             (myHasOutDirectoryCheckbox.isSelected() && !StringUtil.equals(StringUtil.nullize(myOutDirectory.getText()), myCompilerSettings.getOutDirectory())) ||
             myUseMainFileCheckbox.isSelected() != myCompilerSettings.isUseMainFile() ||
             (myUseMainFileCheckbox.isSelected() && !StringUtil.equals(StringUtil.nullize(myMainFilePath.getText()), myCompilerSettings.getMainFilePath())) ||
             myVersionTextPanel.isModified() ||
             (!StringUtil.equals(StringUtil.nullize(myCompilerParamsTextField.getText()), myCompilerSettings.getTypeScriptCompilerParams())
              || (null != myScopeChooserCombo && !StringUtil.equals(myScopeChooserCombo.getSelectedScopeName(), myCompilerSettings.getScopeName()))
              || !StringUtil.equals(StringUtil.nullize(getNodeInterpreterValueForStore()), myCompilerSettings.getNodeInterpreter()))
        ;
    }

    /**
     * Returns the stored interpreter if there is one, otherwise the PATH-detected interpreter, or
     * null if neither exists.
     */
    @Nullable
    private String getNodeInterpreterValueForField() {
      return myCompilerSettings.getNodeInterpreter() != null ? myCompilerSettings.getNodeInterpreter() : getDefaultNodeInterpreter();
    }

    /**
     * The inverse of getNodeInterpreterValueForField: if the field still shows the PATH-detected
     * interpreter, null is stored, so the setting keeps following PATH. Any other text is stored
     * as typed.
     */
    private String getNodeInterpreterValueForStore() {
      if (StringUtil.equals(myNodeInterpreterTextField.get(), getDefaultNodeInterpreter())) {
        return null;
      }
      return myNodeInterpreterTextField.get();
    }

    /**
     * Always clears and hides the label first, so a fixed path removes a stale message. It reports
     * an error only for a selected, enabled checkbox with an empty path or a path that does not
     * exist as a file; java.io.File resolves relative paths against the working directory.
     */
    private void updateError() {
      myMainFileErrorLabel.setText("");
      myMainFileErrorLabel.setVisible(false);

      if (!myUseMainFileCheckbox.isSelected() || !myUseMainFileCheckbox.isEnabled()) {
        return;
      }
      String path = myMainFilePath.getText();
      if (StringUtil.isEmpty(path) || !new File(path).exists()) {
        myMainFileErrorLabel.setVisible(true);
        myMainFileErrorLabel.setText(JSBundle.message("typescript.compiler.configurable.options.compile.main.error"));
      }
    }
  }

  /**
   * Looks up the project's two settings objects once; the holder reads and writes these same
   * instances.
   */
  public TypeScriptCompilerConfigurable(Project project) {
    myProject = project;
    myCompilerSettings = TypeScriptCompilerSettings.getSettings(project);
    mySettings = TypeScriptSettings.getSettings(project);
  }

  @NotNull
  @Override
  public String getId() {
    return TYPESCRIPT_CONFIG_ID;
  }

  /**
   * No search action is offered for an option on this page.
   */
  @Nullable
  @Override
  public Runnable enableSearch(String option) {
    return null;
  }

  @Nls
  @Override
  public String getDisplayName() {
    return JSBundle.message("typescript.compiler.configurable.name");
  }

  @Nullable
  @Override
  public String getHelpTopic() {
    return "reference.settings.typescript";
  }

  /**
   * Builds the form once and returns the same panel on later calls. Values are not loaded here;
   * that waits for reset.
   */
  @Nullable
  @Override
  public JComponent createComponent() {
    if (myUIHolder == null) {
      myUIHolder = new UIHolder();
    }
    return myUIHolder.myPanel;
  }

  @Override
  public void apply() throws ConfigurationException {
    if (myUIHolder == null) {
      return;
    }

    final TypeScriptCompilerService service = TypeScriptCompilerService.getService(myProject);
    // Settings are written and the compiler restarted while holding the service's compiler start
    // lock. For the default project the method returns inside this block, so neither the restart
    // nor the notification refresh happens.
    synchronized (service.getCompilerStartLock()) {
      myUIHolder.apply();

      if (myProject.isDefault()) {
        // only for defaults settings
        return;
      }

      service.restartCompiler();
    }

    // Runs later on the UI thread and is skipped if the project has been disposed by then.
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      @Override
      public void run() {
        EditorNotifications.getInstance(myProject).updateAllNotifications();
      }
    }, myProject.getDisposed());
  }

  @Override
  public void reset() {
    // Before the form exists there are no widgets to fill.
    if (myUIHolder == null) {
      return;
    }

    myUIHolder.reset();
  }

  /**
   * Nothing is released. The holder stays, so a later createComponent reuses the same widgets.
   */
  @Override
  public void disposeUIResources() {
  }

  /**
   * Gives the absolute path of the Node interpreter found on PATH, or null if none is found. It is
   * called on every isModified, so each check repeats the PATH lookup.
   */
  @Nullable
  private static String getDefaultNodeInterpreter() {
    File path = NodeDetectionUtil.findInterpreterInPath();
    return path != null ? path.getAbsolutePath() : null;
  }

  /**
   * With no form there are no edits to report.
   */
  @Override
  public boolean isModified() {
    if (myUIHolder == null) {
      return false;
    }
    return myUIHolder.isModified();
  }
}

/*
 * Provides the settings panel for a Cucumber run configuration. $$$setupUI$$$ builds the Swing
 * form and its empty placeholder panels, and the constructor then mounts the general Cucumber,
 * common Ruby and gem-runner sub-editors into those panels. The class implements the parameter
 * interface itself, so BaseCucumberRunConfigurationUtil.copyParams can copy values in both
 * directions: from the configuration into the widgets on reset, and from the widgets back into the
 * configuration on apply. One anchor component is shared by all sub-editors so that their labels
 * line up.
 */
package org.jetbrains.plugins.ruby.cucumber.run;

import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.LabeledComponent;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.EnumComboBoxModel;
import com.intellij.ui.PanelWithAnchor;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.RBundle;
import org.jetbrains.plugins.ruby.rails.preload.PreLoadUtil;
import org.jetbrains.plugins.ruby.ruby.run.configuration.AbstractRubyTestsRunConfigurationParams;
import org.jetbrains.plugins.ruby.ruby.run.configuration.GemRunnerBasedParamsEditor;
import org.jetbrains.plugins.ruby.ruby.run.configuration.RubyCommonRunParamsEditor;
import org.jetbrains.plugins.ruby.ruby.run.configuration.RunConfigurationUIUtil;

public class CucumberRunConfigurationEditor extends SettingsEditor<CucumberRunConfiguration> implements CucumberRunConfigurationParams, PanelWithAnchor {
  /**
   * Placeholder text shown in the custom-runner field when no path is set;
   * getCustomCucumberRunnerPath turns it back into an empty string.
   */
  private static String DEFAULT_CUSTOM_CUCUMBER_RUNNER = RBundle.message("run.configuration.messages.not.specified");

  private JPanel myContentPanel;
  private JComponent anchor;

  private JCheckBox myOptionVerboseCB;
  private JCheckBox myOptionBacktraceCB;
  private JPanel myCommonOptionsPanel;
  private JPanel myGemRunnerParamsPanel;
  private JCheckBox myCBUseCustomSpecRunner;
  private TextFieldWithBrowseButton myCustomSpecsRunnerTextField;
  private JPanel myGeneralCucumberParamsPanel;
  private LabeledComponent myPreloadServerComponent;

  private final GemRunnerBasedParamsEditor myGemRunnerParamsEditor;
  private final GeneralCucumberParamsEditor myGeneralCucumberParamsEditor;

  private JComboBox myPreloadServer;

  private final Project myProject;
  private RubyCommonRunParamsEditor myCommonEditor;

  public CucumberRunConfigurationEditor(Project project, CucumberRunConfiguration config) {
    myProject = project;
    // Must run first: it creates every panel and widget that the sub-editors below are added to,
    // and those fields stay null until it runs.
    $$$setupUI$$$();

    myGeneralCucumberParamsEditor = createGeneralCucParamsEditor(project, myGeneralCucumberParamsPanel);

    // The common editor has to exist before the gem-runner editor, which receives it as an
    // argument.
    myCommonEditor = RunConfigurationUIUtil.createRubyCommonRunParamsEditor(config, "cucumber", myCommonOptionsPanel);

    // Gem names passed to the gem-runner editor: "cucumber" and "cuke4duke".
    final List<String> gemNameList = new ArrayList<String>();
    gemNameList.add("cucumber");
    gemNameList.add("cuke4duke");
    myGemRunnerParamsEditor = RunConfigurationUIUtil.createGemRunnerBasedParamsEditor(myGemRunnerParamsPanel, gemNameList, null, myCommonEditor);

    initComponents();
    // The common editor's anchor is pushed to every sub-editor and to the preload-server label so
    // that their labels align.
    setAnchor(myCommonEditor.getAnchor());
  }

  private void initComponents() {
    final String title = RBundle.message("cucumber.run.configuration.tests.dialog.components.select.custom.runner");
    RunConfigurationUIUtil.addFileChooser(title, myCustomSpecsRunnerTextField, myProject);

    // Keeps the path field's enabled state in step with the checkbox whenever the user toggles it.
    myCBUseCustomSpecRunner.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        final boolean useCustomRunner = shouldUseCustomCucumberRunner();
        myCustomSpecsRunnerTextField.setEnabled(useCustomRunner);
      }
    });
    // Starts unchecked, which also disables the path field that the form built as enabled.
    setShouldUseCustomCucumberRunner(false);
    // The combo lists the constants of the PreLoadServer enum, and getPreloadServer relies on this
    // when it casts the selected item.
    myPreloadServer.setModel(new EnumComboBoxModel<PreLoadUtil.PreLoadServer>(PreLoadUtil.PreLoadServer.class));
  }

  public JComponent getPanel() {
    return myContentPanel;
  }

  /**
   * This editor does not support a test file mask: the getter always returns an empty string and
   * the setter discards its argument.
   */
  public String getTestFileMask() {
    return "";
  }

  public void setTestFileMask(String mask) {
    // ignore
  }

  public boolean shouldUseCustomCucumberRunner() {
    return myCBUseCustomSpecRunner.isSelected();
  }

  public void setShouldUseCustomCucumberRunner(boolean shouldUse) {
    myCBUseCustomSpecRunner.setSelected(shouldUse);
    myCustomSpecsRunnerTextField.setEnabled(shouldUse);
  }

  /**
   * Trims the text, maps the placeholder to an empty string, and otherwise converts the path to
   * '/' separators; for example, "C:\x\run.rb" on Windows becomes "C:/x/run.rb".
   */
  public String getCustomCucumberRunnerPath() {
    final String filePath = myCustomSpecsRunnerTextField.getText().trim();

    if (DEFAULT_CUSTOM_CUCUMBER_RUNNER.equals(filePath)) {
      return "";
    }

    return FileUtil.toSystemIndependentName(filePath);
  }

  /**
   * Inverse of the getter: a null or empty path shows the placeholder, and any other path is shown
   * with the platform's separators.
   */
  public void setCustomCucumberRunnerPath(String path) {
    if (StringUtil.isEmpty(path)) {
      myCustomSpecsRunnerTextField.setText(DEFAULT_CUSTOM_CUCUMBER_RUNNER);
    } else {
      myCustomSpecsRunnerTextField.setText(FileUtil.toSystemDependentName(path));
    }
  }

  public Project getProject() {
    return myProject;
  }

  /**
   * This getter and the setters and getters below it up to getRunnerOptions forward to the general
   * Cucumber params editor, which owns those fields.
   */
  public String getTestsFolderPath() {
    return myGeneralCucumberParamsEditor.getFeaturesFolderPath();
  }

  public void setTestsFolderPath(String path) {
    myGeneralCucumberParamsEditor.setFeaturesFolderPath(path);
  }

  public String getTestScriptPath() {
    return myGeneralCucumberParamsEditor.getFeaturesFilePath();
  }

  public void setTestScriptPath(String path) {
    myGeneralCucumberParamsEditor.setFeatureFilePath(path);
  }

  public String getTagsFilters() {
    return myGeneralCucumberParamsEditor.getTagsFilters();
  }

  public void setTagsFilter(String tagsLine) {
    myGeneralCucumberParamsEditor.setTagsFilter(tagsLine);
  }

  public String getFeatureElementNameFilter() {
    return myGeneralCucumberParamsEditor.getFeatureElementNameFilter();
  }

  public void setFeatureElementNameFilter(String namePart) {
    myGeneralCucumberParamsEditor.setFeatureElementNameFilter(namePart);
  }

  public String getRunnerOptions() {
    return myGeneralCucumberParamsEditor.getRunnerOptions();
  }

  public void setRunnerOptions(String specArgs) {
    myGeneralCucumberParamsEditor.setRunnerOptions(specArgs);
  }

  public boolean isBacktraceEnabled() {
    return myOptionBacktraceCB.isSelected();
  }

  public void setBacktraceEnabled(boolean isEnabled) {
    myOptionBacktraceCB.setSelected(isEnabled);
  }

  public boolean isVerboseEnabled() {
    return myOptionVerboseCB.isSelected();
  }

  public void setVerboseEnabled(boolean isEnabled) {
    myOptionVerboseCB.setSelected(isEnabled);
  }

  public AbstractRubyTestsRunConfigurationParams.TestType getTestType() {
    return myGeneralCucumberParamsEditor.getTestType();
  }

  public void setTestType(@NotNull AbstractRubyTestsRunConfigurationParams.TestType testType) {
    myGeneralCucumberParamsEditor.setTestType(testType);
  }

  /**
   * copyParams(config, this) pushes the configuration's values into this editor through its
   * setters; the common and gem-runner editors are then reset from the same configuration, and the
   * gem-runner editor also gets its SDK and module.
   */
  public void resetEditorFrom(@NotNull CucumberRunConfiguration config) {
    BaseCucumberRunConfigurationUtil.copyParams(config, this);
    myCommonEditor.resetEditorFrom(config);
    myGemRunnerParamsEditor.resetEditorFrom(config, config.getSdk(), config.getModule());
  }

  /**
   * Copies in the reverse direction: the editor's getters supply values to the configuration, and
   * the common editor writes its own settings.
   */
  public void applyEditorTo(@NotNull CucumberRunConfiguration config) {
    BaseCucumberRunConfigurationUtil.copyParams(this, config);
    myCommonEditor.applyEditorTo(config);
  }

  /**
   * Returns the same panel that the constructor built, so no new components are created here.
   */
  @NotNull
  protected JComponent createEditor() {
    return myContentPanel;
  }

  public String getRunnerGemVersion() {
    return myGemRunnerParamsEditor.getRunnerGemVersion();
  }

  public void setRunnerGemVersion(@Nullable String gemVersion) {
    myGemRunnerParamsEditor.setRunnerGemVersion(gemVersion);
  }

  public JComponent getAnchor() {
    return anchor;
  }

  /**
   * Stores the anchor and forwards it to each sub-editor and to the labeled preload combo; all of
   * these must already exist, so this is only called once construction has finished.
   */
  public void setAnchor(JComponent anchor) {
    this.anchor = anchor;
    myGeneralCucumberParamsEditor.setAnchor(anchor);
    myGemRunnerParamsEditor.setAnchor(anchor);
    myCommonEditor.setAnchor(anchor);
    myPreloadServerComponent.setAnchor(anchor);
  }

  /**
   * The given panel must use BorderLayout, because the editor's main panel is added at CENTER;
   * $$$setupUI$$$ gives the general params panel that layout.
   */
  public static GeneralCucumberParamsEditor createGeneralCucParamsEditor(@NotNull Project project, @NotNull JPanel paramsPanel) {
    final GeneralCucumberParamsEditor commonEditor = new GeneralCucumberParamsEditor(project);

    paramsPanel.add(commonEditor.getMainPanel(), BorderLayout.CENTER);
    return commonEditor;
  }

  /**
   * Creates the custom components that the layout code expects to exist already, namely the combo
   * and its labeled wrapper.
   */
  private void createUIComponents() {
    myPreloadServer = new ComboBox();
    myPreloadServerComponent = LabeledComponent.create(myPreloadServer, RBundle.message("preload.use.server"));
  }

  @NotNull
  public PreLoadUtil.PreLoadServer getPreloadServer() {
    return (PreLoadUtil.PreLoadServer)myPreloadServer.getSelectedItem();
  }

  public void setPreloadServer(@NotNull PreLoadUtil.PreLoadServer server) {
    myPreloadServer.setSelectedItem(server);
  }

  // Builds the form's component tree.
  private void $$$setupUI$$$() {
    // The preload combo and its label must exist before they are configured and added to the
    // options panel below.
    createUIComponents();
    myContentPanel = new JPanel();
    // Three rows: the settings panel, a separator, and the common Ruby options panel.
    myContentPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myContentPanel.setEnabled(false);

    final JPanel settingsPanel = new JPanel();
    // Rows, top to bottom: general Cucumber params (0), gem runner (1), custom runner (2) and
    // check-box options (3).
    settingsPanel.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    settingsPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    myContentPanel.add(settingsPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));

    final JPanel optionsPanel = new JPanel();
    // Rows: backtrace (0), verbose (1) and preload server (2).
    optionsPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    settingsPanel.add(optionsPanel, new GridConstraints(3, 0, 1, 1, 0, 3, 3, 3, null, null, null));

    myOptionVerboseCB = new JCheckBox();
    // The label comes from the RBundle resource bundle, and $$$loadButtonText$$$ strips out its
    // '&' mnemonic marker.
    $$$loadButtonText$$$(myOptionVerboseCB, ResourceBundle.getBundle("org/jetbrains/plugins/ruby/RBundle")
      .getString("cucumber.run.configuration.tests.verbose.checkbox"));
    optionsPanel.add(myOptionVerboseCB, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));

    myOptionBacktraceCB = new JCheckBox();
    $$$loadButtonText$$$(myOptionBacktraceCB, ResourceBundle.getBundle("org/jetbrains/plugins/ruby/RBundle")
      .getString("cucumber.run.configuration.tests.backtrace.checkbox"));
    optionsPanel.add(myOptionBacktraceCB, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));

    myPreloadServerComponent.setText(ResourceBundle.getBundle("org/jetbrains/plugins/ruby/RBundle").getString("preload.use.server"));
    myPreloadServerComponent.setLabelLocation("West");
    optionsPanel.add(myPreloadServerComponent, new GridConstraints(2, 0, 1, 1, 0, 1, 3, 3, null, null, null));

    myGemRunnerParamsPanel = new JPanel();
    myGemRunnerParamsPanel.setLayout(new BorderLayout(0, 0));
    settingsPanel.add(myGemRunnerParamsPanel, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));

    final JPanel customRunnerPanel = new JPanel();
    customRunnerPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, 0, false, false));
    settingsPanel.add(customRunnerPanel, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));

    myCBUseCustomSpecRunner = new JCheckBox();
    myCBUseCustomSpecRunner.setSelected(false);
    $$$loadButtonText$$$(myCBUseCustomSpecRunner, ResourceBundle.getBundle("org/jetbrains/plugins/ruby/RBundle")
      .getString("cucumber.run.configuration.tests.dialog.components.use.custom.runner"));
    customRunnerPanel.add(myCBUseCustomSpecRunner, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));

    myCustomSpecsRunnerTextField = new TextFieldWithBrowseButton();
    myCustomSpecsRunnerTextField.setEnabled(true);
    myCustomSpecsRunnerTextField.setText("");
    customRunnerPanel.add(myCustomSpecsRunnerTextField, new GridConstraints(1, 0, 1, 1, 0, 1, 7, 3, null, null, null, 2));

    myGeneralCucumberParamsPanel = new JPanel();
    myGeneralCucumberParamsPanel.setLayout(new BorderLayout(0, 0));
    settingsPanel.add(myGeneralCucumberParamsPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));

    myCommonOptionsPanel = new JPanel();
    myCommonOptionsPanel.setLayout(new BorderLayout(0, 0));
    myContentPanel.add(myCommonOptionsPanel, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));

    myContentPanel.add(new JSeparator(), new GridConstraints(1, 0, 1, 1, 0, 1, 0, 7, null, null, null));
    new ButtonGroup();
    new ButtonGroup();
  }

  public JComponent $$$getRootComponent$$$() {
    return myContentPanel;
  }

  // '&' marks the mnemonic character; '&&' stands for a literal ampersand.
  private void $$$loadButtonText$$$(AbstractButton button, String text) {
    final StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    // Example: "&Verbose" gives the text "Verbose" with mnemonic 'V' at index 0, and "A&&B" gives
    // "A&B" with no mnemonic.
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        // A lone '&' at the very end is dropped and nothing follows it.
        if (i == text.length()) {
          break;
        }
        // Only the first single '&' sets the mnemonic; later ones are just removed, so "a&b&c"
        // gives "abc" with mnemonic 'b' at index 1.
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          // The index is taken in the output text, because removed ampersands shift the positions.
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    button.setText(result.toString());
    if (haveMnemonic) {
      button.setMnemonic(mnemonic);
      button.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}

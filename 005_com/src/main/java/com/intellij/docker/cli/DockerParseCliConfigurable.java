/*
 * Builds a small settings form that collects a CLI options line and a JSON output path, and copies
 * both into a DockerParseCliConfigImpl. The constructor builds the Swing layout first and then
 * attaches a browse action that fills the path field from a save-file dialog. reset loads the
 * stored values into the two fields. apply rejects empty input before writing anything back to the
 * config object, which is shared with whoever passed it in.
 */
package com.intellij.docker.cli;

import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileChooser.FileSaverDescriptor;
import com.intellij.openapi.fileChooser.FileSaverDialog;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFileWrapper;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

public class DockerParseCliConfigurable implements Configurable {
  private JTextField myCliOptionsTextField;
  private TextFieldWithBrowseButton myJsonFileTextField;
  private JPanel myMainPanel;

  /**
   * Shared config that apply writes to and reset reads from; the form keeps no other copy of the
   * values.
   */
  private final DockerParseCliConfigImpl myConfig;

  public DockerParseCliConfigurable(DockerParseCliConfigImpl config,
                                    Project project) {
    myConfig = config;
    // Must run before the listener is attached, because setupUI is what creates
    // myJsonFileTextField; swapping the two lines would throw a NullPointerException.
    setupUI();
    myJsonFileTextField.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        FileSaverDescriptor descriptor = new FileSaverDescriptor(
          "Save CLI options",
          "Select path to save parsed CLI options to.",
          new String[]{"json"}
        );
        FileSaverDialog saverDialog = FileChooserFactory.getInstance().createSaveFileDialog(descriptor, project);
        // Opens the dialog in the project base directory with container_settings.json offered as
        // the default name.
        VirtualFileWrapper fileWrapper = saverDialog.save(project.getBaseDir(), "container_settings.json");

        // A null wrapper means no file was picked, so the current path text is kept as it is.
        if (fileWrapper == null) return;

        myJsonFileTextField.setText(fileWrapper.getFile().getAbsolutePath());
      }
    });
  }

  @Nls
  @Override
  public String getDisplayName() {
    return "Parse CLI to JSON";
  }

  @Nullable
  @Override
  public JComponent createComponent() {
    return myMainPanel;
  }

  @Override
  public boolean isModified() {
    // Always reports a change; the field texts are never compared with the stored config.
    return true;
  }

  @Override
  public void apply() throws ConfigurationException {
    String cliOptions = myCliOptionsTextField.getText();
    // StringUtil.isEmpty treats both null and "" as empty, so whitespace-only text passes this
    // check.
    if (StringUtil.isEmpty(cliOptions)) throw new ConfigurationException("Specify CLI options");
    String jsonPath = myJsonFileTextField.getText();
    if (StringUtil.isEmpty(jsonPath)) throw new ConfigurationException("Specify path to JSON file");
    // Both checks run before either setter, so a failed check leaves the config completely
    // unchanged.
    myConfig.setCliOptionsLine(cliOptions);
    myConfig.setJsonPath(jsonPath);
  }

  @Override
  public void reset() {
    myCliOptionsTextField.setText(myConfig.getCliOptionsLine());
    myJsonFileTextField.setText(myConfig.getJsonPath());
  }

  @Override
  public void disposeUIResources() {

  }

  private void setupUI() {
    myMainPanel = new JPanel();
    // Grid of 3 rows by 2 columns: row 0 holds the CLI label and field, row 1 the JSON label and
    // path field, and row 2 a spacer.
    myMainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JLabel label1 = new JBLabel();
    label1.setText("CLI options:");
    myMainPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer1 = new Spacer();
    // The vertical spacer in the last row takes up the extra height, which keeps the two input
    // rows at the top.
    myMainPanel.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    myCliOptionsTextField = new JTextField();
    // Preferred size 150 by -1 sets only a preferred width of 150; -1 leaves the height
    // unspecified.
    myMainPanel.add(myCliOptionsTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    final JLabel label2 = new JBLabel();
    label2.setText("JSON file:");
    myMainPanel.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myJsonFileTextField = new TextFieldWithBrowseButton();
    myMainPanel.add(myJsonFileTextField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    // Links each label to its field so that focus and accessibility treat them as a pair.
    label1.setLabelFor(myCliOptionsTextField);
    label2.setLabelFor(myJsonFileTextField);
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    // Returns the same panel that createComponent hands out.
    return myMainPanel;
  }
}

/*
 * Settings form that edits one Docker path mapping, pairing a path on the virtual machine with a
 * local folder. The constructor builds the form and attaches a folder chooser to the local field.
 * reset copies the mapping into the fields, and apply checks both fields before writing them back
 * into the mapping object given to the constructor.
 */
package com.intellij.docker;

import com.intellij.docker.agent.settings.DockerPathMappingImpl;
import com.intellij.docker.i18n.DockerBundle;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

public class DockerMappingConfigurable implements Configurable {
  private JPanel myMainPanel;
  private JTextField myVirtualMachinePathField;
  private TextFieldWithBrowseButton myLocalPathField;
  /**
   * Edited in place: apply changes this object's fields rather than creating a new mapping.
   */
  final DockerPathMappingImpl myPathMapping;

  public DockerMappingConfigurable(DockerPathMappingImpl item) {
    myPathMapping = item;
    // Must run before addBrowseFolderListener, because it is what creates myLocalPathField.
    $$$setupUI$$$();
    // No project is passed, and the chooser is limited to selecting a single folder.
    myLocalPathField.addBrowseFolderListener(DockerBundle.getText("DockerMappingConfigurable.browse.title"),
                                             DockerBundle.getText("DockerMappingConfigurable.browse.description"),
                                             null,
                                             FileChooserDescriptorFactory.createSingleFolderDescriptor());
  }

  @Nls
  @Override
  public String getDisplayName() {
    return DockerBundle.getText("DockerMappingConfigurable.displayName");
  }

  @Nullable
  @Override
  public JComponent createComponent() {
    return myMainPanel;
  }

  @Override
  public boolean isModified() {
    // Always reports a change, so apply runs whenever the host asks, even if nothing was edited.
    return true;
  }

  @Override
  public void apply() throws ConfigurationException {
    final String virtualMachinePath = myVirtualMachinePathField.getText();
    if (StringUtil.isEmpty(virtualMachinePath)) {
      throw new ConfigurationException(DockerBundle.getText("DockerMappingConfigurable.error.remote.path.required"));
    }

    final String localPath = myLocalPathField.getText();
    if (StringUtil.isEmpty(localPath)) {
      throw new ConfigurationException(DockerBundle.getText("DockerMappingConfigurable.error.local.path.required"));
    }

    myPathMapping.setVirtualMachinePath(virtualMachinePath);
    myPathMapping.setLocalPath(localPath);
  }

  @Override
  public void reset() {
    myVirtualMachinePathField.setText(myPathMapping.getVirtualMachinePath());
    myLocalPathField.setText(myPathMapping.getLocalPath());
  }

  @Override
  public void disposeUIResources() {
  }

  // Builds the form: path labels and fields in a two-column grid
  private void $$$setupUI$$$() {
    JPanel panel = new JPanel();
    myMainPanel = panel;
    // Three rows by two columns: the first two rows hold the path labels and fields, and the third
    // row holds only a spacer.
    panel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    JLabel virtualMachinePathLabel = new JLabel();
    virtualMachinePathLabel.setText("Virtual machine path:");
    panel.add(virtualMachinePathLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    panel.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    JTextField virtualMachinePathField = new JTextField();
    myVirtualMachinePathField = virtualMachinePathField;
    panel.add(virtualMachinePathField, new GridConstraints(0, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
    JLabel localPathLabel = new JLabel();
    localPathLabel.setText("Local path:");
    panel.add(localPathLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    TextFieldWithBrowseButton localPathField = new TextFieldWithBrowseButton();
    myLocalPathField = localPathField;
    panel.add(localPathField, new GridConstraints(1, 1, 1, 1, 0, 1, 6, 0, null, null, null));
    // setLabelFor links each label to its field, so assistive tools and label mnemonics target
    // that field.
    virtualMachinePathLabel.setLabelFor(virtualMachinePathField);
    localPathLabel.setLabelFor(localPathField);
  }

  /**
   * Returns the same panel as createComponent.
   */
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }
}

// Stand-in for the host: an inspection options panel of checkboxes bound to the inspection's boolean fields.
package com.intellij.codeInspection.ui;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class MultipleCheckboxOptionsPanel extends JPanel {
  public MultipleCheckboxOptionsPanel(Object owner) {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
  }

  public void addCheckbox(String label, String property) {
    add(new JCheckBox(label));
  }

  public void addComponent(JComponent component) {
    add(component);
  }
}

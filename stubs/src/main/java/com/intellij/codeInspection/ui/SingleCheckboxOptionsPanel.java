// Stand-in for the host: an inspection's options panel with one checkbox bound to a boolean field of the inspection.
package com.intellij.codeInspection.ui;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import java.lang.reflect.Field;

public class SingleCheckboxOptionsPanel extends JPanel {
  public SingleCheckboxOptionsPanel(String label, Object owner, String property) {
    JCheckBox checkBox = new JCheckBox(label);
    try {
      Field field = owner.getClass().getField(property);
      checkBox.setSelected(field.getBoolean(owner));
      checkBox.addActionListener(e -> {
        try {
          field.setBoolean(owner, checkBox.isSelected());
        }
        catch (IllegalAccessException ignored) {
        }
      });
    }
    catch (NoSuchFieldException | IllegalAccessException ignored) {
    }
    add(checkBox);
  }
}

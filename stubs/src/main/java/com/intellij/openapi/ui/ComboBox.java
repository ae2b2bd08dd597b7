// Stand-in for the host: a combo box.
package com.intellij.openapi.ui;

import javax.swing.JComboBox;

public class ComboBox<E> extends JComboBox<E> {
  public ComboBox() {
  }

  public ComboBox(E[] items) {
    super(items);
  }

  /** Sets the width the combo box asks for (-1: its natural width). */
  public void setMinimumAndPreferredWidth(int width) {
  }
}

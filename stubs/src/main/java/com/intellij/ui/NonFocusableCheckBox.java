// Stand-in for the host: a check box that takes no keyboard focus.
package com.intellij.ui;

import javax.swing.JCheckBox;

public class NonFocusableCheckBox extends JCheckBox {
  public NonFocusableCheckBox(String text) {
    super(text);
    setFocusable(false);
  }
}

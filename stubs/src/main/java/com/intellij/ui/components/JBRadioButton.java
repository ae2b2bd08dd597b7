// Stand-in for the host: the host's radio button.
package com.intellij.ui.components;

import javax.swing.JRadioButton;

public class JBRadioButton extends JRadioButton {
  public JBRadioButton() {
  }

  public JBRadioButton(String text) {
    super(text);
  }
}

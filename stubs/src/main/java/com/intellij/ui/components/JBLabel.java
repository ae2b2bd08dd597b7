// Stand-in for the host: the host's label.
package com.intellij.ui.components;

import javax.swing.JLabel;

public class JBLabel extends JLabel {
  public JBLabel() {
  }

  public JBLabel(String text) {
    super(text);
  }

  public JBLabel(javax.swing.Icon icon) {
    super(icon);
  }
}

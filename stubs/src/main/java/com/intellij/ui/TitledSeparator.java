// Stand-in for the host: a title followed by a line, above a group of settings.
package com.intellij.ui;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import java.awt.BorderLayout;

public class TitledSeparator extends JPanel {
  public TitledSeparator(String text) {
    super(new BorderLayout());
    add(new JLabel(text), BorderLayout.WEST);
    add(new JSeparator(), BorderLayout.CENTER);
  }
}

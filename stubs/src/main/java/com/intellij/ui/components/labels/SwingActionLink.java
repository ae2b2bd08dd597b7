// Stand-in for the host: a link-styled label that runs an action.
package com.intellij.ui.components.labels;

import javax.swing.Action;
import javax.swing.JButton;

public class SwingActionLink extends JButton {
  public SwingActionLink(Action action) {
    super(action);
  }
}

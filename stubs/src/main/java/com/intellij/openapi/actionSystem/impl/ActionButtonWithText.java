// Stand-in for the host: a toolbar button showing an action's text.
package com.intellij.openapi.actionSystem.impl;

import javax.swing.JComponent;

public class ActionButtonWithText extends JComponent {
  public void setHorizontalTextPosition(int position) {
  }
}

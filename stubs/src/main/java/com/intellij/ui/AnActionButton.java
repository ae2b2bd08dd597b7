// Stand-in for the host: a toolbar button of a decorated list or table.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.AnAction;

public abstract class AnActionButton extends AnAction {
  private boolean myVisible = true;
  private boolean myEnabled = true;

  public AnActionButton() {
  }

  public AnActionButton(String text, javax.swing.Icon icon) {
    super(text, null, icon);
  }

  /** Where a popup of the button opens; null when the button is not shown (always here). */
  public @org.jetbrains.annotations.Nullable com.intellij.ui.awt.RelativePoint getPreferredPopupPoint() {
    return null;
  }

  public com.intellij.openapi.actionSystem.DataContext getDataContext() {
    return com.intellij.openapi.actionSystem.DataContext.EMPTY_CONTEXT;
  }

  public void setVisible(boolean visible) {
    myVisible = visible;
  }

  public boolean isVisible() {
    return myVisible;
  }

  public void setEnabled(boolean enabled) {
    myEnabled = enabled;
  }

  public boolean isEnabled() {
    return myEnabled;
  }

  public void updateButton(com.intellij.openapi.actionSystem.AnActionEvent e) {
  }
}

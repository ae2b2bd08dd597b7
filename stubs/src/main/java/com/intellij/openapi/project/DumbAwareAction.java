// Stand-in for the host: an action that works while indexes are built.
package com.intellij.openapi.project;

public abstract class DumbAwareAction extends com.intellij.openapi.actionSystem.AnAction implements DumbAware {
  protected DumbAwareAction() {
  }

  protected DumbAwareAction(String text) {
    super(text);
  }

  protected DumbAwareAction(String text, String description, javax.swing.Icon icon) {
    super(text, description, icon);
  }
}

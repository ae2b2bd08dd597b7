// Stand-in for the host: a live template being filled in an editor.
package com.intellij.codeInsight.template.impl;

public class TemplateState {
  /** Whether the template is done; none runs here. */
  public boolean isFinished() {
    return true;
  }

  /** Moves the caret to the next variable; none here. */
  public void nextTab() {
  }
}

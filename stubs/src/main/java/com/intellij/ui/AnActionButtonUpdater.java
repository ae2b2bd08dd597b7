// Stand-in for the host: tells whether a toolbar button is enabled.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.AnActionEvent;

public interface AnActionButtonUpdater {
  boolean isEnabled(AnActionEvent e);
}

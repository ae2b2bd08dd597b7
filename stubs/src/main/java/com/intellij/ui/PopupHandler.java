// Stand-in for the host: shows an action group as a context menu of a component (no menu here).
package com.intellij.ui;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

public abstract class PopupHandler {
  public static void installPopupHandler(@NotNull JComponent component, @NotNull ActionGroup group, @NotNull String place, @NotNull ActionManager actionManager) {
  }
}

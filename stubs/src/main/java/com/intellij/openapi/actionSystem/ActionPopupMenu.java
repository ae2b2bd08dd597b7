// Stand-in for the host: a popup menu built from an action group.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JPopupMenu;

public interface ActionPopupMenu {
  @NotNull JPopupMenu getComponent();
}

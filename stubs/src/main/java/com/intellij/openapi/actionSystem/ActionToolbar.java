// Stand-in for the host: a toolbar that shows an action group.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

public interface ActionToolbar {
  @NotNull JComponent getComponent();

  default void setReservePlaceAutoPopupIcon(boolean reserve) {
  }

  default void setMinimumButtonSize(@NotNull java.awt.Dimension size) {
  }
}

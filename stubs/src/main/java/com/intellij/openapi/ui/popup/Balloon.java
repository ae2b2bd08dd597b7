// Stand-in for the host: a balloon popup (a notification is shown in one).
package com.intellij.openapi.ui.popup;

import org.jetbrains.annotations.NotNull;

public interface Balloon {
  boolean isDisposed();

  void addListener(@NotNull JBPopupListener listener);

  /** Shown nowhere here. */
  default void show(com.intellij.ui.awt.RelativePoint target, Position preferredPosition) {
  }

  enum Position { below, above, atLeft, atRight }
}

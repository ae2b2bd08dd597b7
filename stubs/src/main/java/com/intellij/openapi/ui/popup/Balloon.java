// Stand-in for the host: a balloon popup (a notification is shown in one).
package com.intellij.openapi.ui.popup;

import org.jetbrains.annotations.NotNull;

public interface Balloon extends com.intellij.openapi.Disposable {
  boolean isDisposed();

  /** Nothing is shown here, so nothing to release. */
  @Override
  default void dispose() {
  }

  void addListener(@NotNull JBPopupListener listener);

  /** Shown nowhere here. */
  default void show(com.intellij.ui.awt.RelativePoint target, Position preferredPosition) {
  }

  enum Position { below, above, atLeft, atRight }
}

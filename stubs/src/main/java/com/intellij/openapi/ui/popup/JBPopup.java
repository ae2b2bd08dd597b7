// Stand-in for the host: a popup (never shown here).
package com.intellij.openapi.ui.popup;

import java.awt.Component;
import java.awt.Dimension;

public interface JBPopup extends com.intellij.openapi.Disposable {
  @Override
  default void dispose() {
  }

  /**
   * Always false here, even after a show call.
   */
  default boolean isVisible() {
    return false;
  }

  default void cancel() {
  }

  default void setMinimumSize(Dimension size) {
  }

  default void showUnderneathOf(Component component) {
  }

  default void showInBestPositionFor(com.intellij.openapi.editor.Editor editor) {
  }

  default void showCenteredInCurrentWindow(@org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project project) {
  }
}

// Stand-in for the host: the scrolling of an editor (nothing scrolls here).
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

public interface ScrollingModel {
  default void scrollTo(@NotNull LogicalPosition pos, @NotNull ScrollType scrollType) {
  }

  /** Nothing scrolls, so the action runs at once. */
  default void runActionOnScrollingFinished(@NotNull Runnable action) {
    action.run();
  }
}

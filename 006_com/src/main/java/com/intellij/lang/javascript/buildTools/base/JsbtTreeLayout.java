package com.intellij.lang.javascript.buildTools.base;

import java.awt.Point;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a task tree shown at one place looked like when it was closed: its scroll position and its selected nodes.
 */
public final class JsbtTreeLayout {
  private final String myPlace;
  private final Point myScrollPaneViewPosition;
  private final List<JsbtPersistentPath> mySelectedPaths;

  public JsbtTreeLayout(@NotNull String place, @Nullable Point scrollPaneViewPosition, @NotNull List<JsbtPersistentPath> selectedPaths) {
    myPlace = place;
    myScrollPaneViewPosition = scrollPaneViewPosition;
    mySelectedPaths = List.copyOf(selectedPaths);
  }

  @NotNull
  public String getPlace() {
    return myPlace;
  }

  @Nullable
  public Point getScrollPaneViewPosition() {
    return myScrollPaneViewPosition;
  }

  @NotNull
  public List<JsbtPersistentPath> getSelectedPaths() {
    return mySelectedPaths;
  }
}

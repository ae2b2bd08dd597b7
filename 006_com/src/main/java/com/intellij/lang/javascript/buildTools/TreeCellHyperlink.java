package com.intellij.lang.javascript.buildTools;

import java.awt.Rectangle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The user object of a tree node whose cell shows a link: the link's bounds within the cell (known once it has been
 * painted), what a click on it does, and its tool tip.
 */
public interface TreeCellHyperlink {
  @NotNull
  Runnable getClickHandler();

  @Nullable
  Rectangle getHyperlinkBounds();

  @Nullable
  String getToolTipText();
}

// Stand-in for the host: the panel listing errors in a tool window (headless: keeps only its empty text).
package com.intellij.ide.errorTreeView;

import com.intellij.util.ui.StatusText;
import org.jetbrains.annotations.NotNull;

public class NewErrorTreeViewPanel {
  private final StatusText myEmptyText = new StatusText();

  public @NotNull StatusText getEmptyText() {
    return myEmptyText;
  }
}

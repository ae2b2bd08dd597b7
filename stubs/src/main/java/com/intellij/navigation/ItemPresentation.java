// Stand-in for the host: how an item is shown in lists and trees.
package com.intellij.navigation;

import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public interface ItemPresentation {
  @Nullable String getPresentableText();

  default @Nullable String getLocationString() {
    return null;
  }

  @Nullable Icon getIcon(boolean unused);
}

// Stand-in for the host: how the library editor shows a root type (its name and icon).
package com.intellij.openapi.roots.libraries.ui;

import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public class OrderRootTypePresentation {
  private final String myNodeText;
  private final Icon myIcon;

  public OrderRootTypePresentation(@Nullable String nodeText, @Nullable Icon icon) {
    myNodeText = nodeText;
    myIcon = icon;
  }

  public @Nullable String getNodeText() {
    return myNodeText;
  }

  public @Nullable Icon getIcon() {
    return myIcon;
  }
}

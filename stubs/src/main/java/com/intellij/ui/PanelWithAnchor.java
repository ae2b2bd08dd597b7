// Stand-in for the host: a panel whose labels line up with an anchor component.
package com.intellij.ui;

import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

public interface PanelWithAnchor {
  JComponent getAnchor();

  void setAnchor(@Nullable JComponent anchor);
}

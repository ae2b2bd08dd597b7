// Stand-in for the host: a hint shown over a component (never shown here).
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

public class LightweightHint {
  public LightweightHint(@NotNull JComponent component) {
  }

  public void hide() {
  }
}

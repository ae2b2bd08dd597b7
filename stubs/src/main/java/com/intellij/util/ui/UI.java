// Stand-in for the host: builders of the standard settings layouts.
package com.intellij.util.ui;

import com.intellij.openapi.ui.panel.ComponentPanelBuilder;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

public final class UI {
  private UI() {
  }

  public static final class PanelFactory {
    private PanelFactory() {
    }

    public static @NotNull ComponentPanelBuilder panel(@NotNull JComponent component) {
      return new ComponentPanelBuilder(component);
    }
  }
}

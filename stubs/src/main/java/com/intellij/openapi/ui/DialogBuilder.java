// Stand-in for the host: builds a simple OK/Cancel dialog (never shown here: showAndGet answers false).
package com.intellij.openapi.ui;

import javax.swing.JComponent;

public class DialogBuilder {
  public void setTitle(String title) {
  }

  public void setCenterPanel(JComponent centerPanel) {
  }

  public void setDimensionServiceKey(String dimensionServiceKey) {
  }

  public void setPreferredFocusComponent(JComponent component) {
  }

  public boolean showAndGet() {
    return false;
  }
}

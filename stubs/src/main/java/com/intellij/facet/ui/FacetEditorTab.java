// Stand-in for the host: one tab of a facet's settings editor.
package com.intellij.facet.ui;

import com.intellij.openapi.options.ConfigurationException;
import javax.swing.JComponent;

public abstract class FacetEditorTab {
  public abstract String getDisplayName();

  public abstract JComponent createComponent();

  public abstract boolean isModified();

  public String getHelpTopic() {
    return null;
  }

  public void apply() throws ConfigurationException {
  }

  public void reset() {
  }

  public void disposeUIResources() {
  }
}

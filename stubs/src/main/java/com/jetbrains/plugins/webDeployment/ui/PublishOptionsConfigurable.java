// Stand-in for the host: the deployment options page.
package com.jetbrains.plugins.webDeployment.ui;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Headless page: an empty panel, never modified, apply ignored.
 */
public class PublishOptionsConfigurable implements Configurable {
  public PublishOptionsConfigurable(Project project) {
  }

  @Override
  public String getDisplayName() {
    return "Options";
  }

  @Override
  public JComponent createComponent() {
    return new JPanel();
  }

  @Override
  public boolean isModified() {
    return false;
  }

  @Override
  public void apply() {
  }
}

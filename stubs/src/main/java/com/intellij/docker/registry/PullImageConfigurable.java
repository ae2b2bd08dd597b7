// Stand-in for the host: the pull-image dialog form.
package com.intellij.docker.registry;

import com.intellij.openapi.options.Configurable;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class PullImageConfigurable implements Configurable {
  public PullImageConfigurable(DockerRepositoryModel model) {
  }

  @Override
  public String getDisplayName() {
    return "Pull Image";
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

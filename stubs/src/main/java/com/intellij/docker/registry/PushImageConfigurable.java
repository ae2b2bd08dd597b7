// Stand-in for the host: the push-image dialog form.
package com.intellij.docker.registry;

import com.intellij.openapi.options.Configurable;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.util.Set;

public class PushImageConfigurable implements Configurable {
  public PushImageConfigurable(DockerRepositoryModel model, Set<String> imageRepoTags) {
  }

  @Override
  public String getDisplayName() {
    return "Push Image";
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

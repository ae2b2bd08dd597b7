// Stand-in for the host: base of the Docker actions on an image node.
package com.intellij.docker.action;

import com.intellij.remoteServer.impl.runtime.ui.tree.DeploymentNode;
import com.intellij.remoteServer.impl.runtime.ui.tree.actions.ServersTreeAction;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;

import javax.swing.Icon;

public abstract class ImageActionBase extends ServersTreeAction<DeploymentNode> {
  protected ImageActionBase(String text, String description, Icon icon) {
    super(text, description, icon);
  }

  @Override
  protected Class<DeploymentNode> getTargetNodeClass() {
    return DeploymentNode.class;
  }

  protected DeploymentRuntime getApplicationRuntime(DeploymentNode node) {
    return node.getDeployment().getRuntime();
  }
}

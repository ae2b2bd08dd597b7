// Stand-in for the host: an artifact node of the application-servers tree.
package com.intellij.javaee.view.tool;

import com.intellij.javaee.deployment.DeploymentModel;

public interface ArtifactNode {
  DeploymentModel getDeploymentModel();

  void undeploy();

  AppServerNode getServer();
}

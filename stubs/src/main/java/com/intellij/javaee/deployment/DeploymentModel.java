// Stand-in for the host: the deployment settings of one artifact on a server.
package com.intellij.javaee.deployment;

import com.intellij.javaee.run.configuration.CommonModel;
import com.intellij.packaging.artifacts.Artifact;

public class DeploymentModel {
  private final CommonModel myCommonModel;
  private final DeploymentSource myDeploymentSource;

  public DeploymentModel(CommonModel commonModel, DeploymentSource deploymentSource) {
    myCommonModel = commonModel;
    myDeploymentSource = deploymentSource;
  }

  public CommonModel getCommonModel() {
    return myCommonModel;
  }

  public DeploymentSource getDeploymentSource() {
    return myDeploymentSource;
  }

  public Artifact getArtifact() {
    // This is always null in this stub, whatever the deployment source; the host gives the
    // deployed artifact.
    return null;
  }

  public DeploymentMethod getDeploymentMethod() {
    return null;
  }
}

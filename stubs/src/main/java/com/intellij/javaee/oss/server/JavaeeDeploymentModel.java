// Stand-in for the host: the deployment settings of an artifact on a Java EE server.
package com.intellij.javaee.oss.server;

import com.intellij.javaee.deployment.DeploymentModel;
import com.intellij.javaee.deployment.DeploymentSource;
import com.intellij.javaee.run.configuration.CommonModel;

public class JavaeeDeploymentModel extends DeploymentModel {
  public JavaeeDeploymentModel(CommonModel commonModel, DeploymentSource deploymentSource) {
    super(commonModel, deploymentSource);
  }
}

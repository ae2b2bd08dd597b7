// Stand-in for the host: the deployment settings of an artifact on Jetty.
package com.intellij.javaee.oss.jetty.server;

import com.intellij.javaee.deployment.DeploymentSource;
import com.intellij.javaee.oss.server.JavaeeDeploymentModelWithContext;
import com.intellij.javaee.run.configuration.CommonModel;

import java.io.File;

public class JettyDeploymentModel extends JavaeeDeploymentModelWithContext {
  public JettyDeploymentModel(CommonModel commonModel, DeploymentSource deploymentSource) {
    super(commonModel, deploymentSource);
  }

  public String getFinalContextRoot(File source) {
    return null;
  }
}

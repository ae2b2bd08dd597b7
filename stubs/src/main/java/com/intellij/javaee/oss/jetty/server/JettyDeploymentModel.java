// Stand-in for the host: the deployment settings of an artifact on Jetty.
package com.intellij.javaee.oss.jetty.server;

import com.intellij.javaee.deployment.DeploymentSource;
import com.intellij.javaee.oss.server.JavaeeDeploymentModelWithContext;
import com.intellij.javaee.run.configuration.CommonModel;
import com.intellij.openapi.util.io.FileUtil;

import java.io.File;

public class JettyDeploymentModel extends JavaeeDeploymentModelWithContext {
  public JettyDeploymentModel(CommonModel commonModel, DeploymentSource deploymentSource) {
    super(commonModel, deploymentSource);
  }

  /** The context root set for the deployment, else (the default) "/" and the source's name without its extension. */
  public String getFinalContextRoot(File source) {
    return isDefaultContextRoot() ? "/" + FileUtil.getNameWithoutExtension(source) : getContextRoot();
  }
}

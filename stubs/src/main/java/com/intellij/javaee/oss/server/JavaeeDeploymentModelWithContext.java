// Stand-in for the host: deployment settings with a context root.
package com.intellij.javaee.oss.server;

import com.intellij.javaee.deployment.DeploymentSource;
import com.intellij.javaee.run.configuration.CommonModel;

public class JavaeeDeploymentModelWithContext extends JavaeeDeploymentModel {
  public JavaeeDeploymentModelWithContext(CommonModel commonModel, DeploymentSource deploymentSource) {
    super(commonModel, deploymentSource);
  }

  /**
   * Always true here; the host stores this choice.
   */
  public boolean isDefaultContextRoot() {
    return true;
  }

  public String getContextRoot() {
    return null;
  }
}

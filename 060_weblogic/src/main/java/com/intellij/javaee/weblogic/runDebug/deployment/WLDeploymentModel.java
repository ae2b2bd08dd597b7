/*
 * Holds deployment settings for one deployment source, adding a public flag that starts true and a
 * deployment method that is never null.
 */
package com.intellij.javaee.weblogic.runDebug.deployment;

import com.intellij.javaee.deployment.DeploymentSource;
import com.intellij.javaee.oss.server.JavaeeDeploymentModel;
import com.intellij.javaee.run.configuration.CommonModel;

import org.jetbrains.annotations.NotNull;

public class WLDeploymentModel extends JavaeeDeploymentModel {
  public boolean CHECK_EJB_CMP_DATASOURCES = true;

  public WLDeploymentModel(CommonModel commonModel, DeploymentSource deploymentSource) {
    super(commonModel, deploymentSource);
  }

  @Override
  @NotNull
  public WebLogicDeploymentMethod getDeploymentMethod() {
    // The cast expects the inherited method to be a WebLogicDeploymentMethod or null; any other
    // type throws ClassCastException.
    WebLogicDeploymentMethod result = (WebLogicDeploymentMethod)super.getDeploymentMethod();
    // When no method is set, DEPLOYER is used, which keeps the @NotNull contract.
    if (result == null) result = WeblogicDeploymentProvider.DEPLOYER;
    return result;
  }
}

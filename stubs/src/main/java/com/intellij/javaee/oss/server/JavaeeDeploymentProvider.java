// Stand-in for the host: deploys to a Java EE server through its admin server.
package com.intellij.javaee.oss.server;

import com.intellij.javaee.deployment.DeploymentModel;
import com.intellij.javaee.deployment.DeploymentProvider;

public abstract class JavaeeDeploymentProvider implements DeploymentProvider {
  public static String getFacetDefinedDeploymentName(DeploymentModel deployment) {
    return null;
  }
}

// Stand-in for the host: a way of deploying to Jetty.
package com.intellij.javaee.oss.jetty.server;

import com.intellij.javaee.deployment.DeploymentMethod;

public abstract class JettyDeploymentMethod extends DeploymentMethod {
  protected JettyDeploymentMethod(String name) {
  }
}

// Stand-in for the host: a running Java EE server (no servers here: nothing is remote).
package com.intellij.javaee.oss.server;

import com.intellij.javaee.deployment.DeploymentModel;

public class JavaeeServerInstanceImpl {
  public static boolean isRemote(DeploymentModel deployment) {
    return false;
  }
}

// Stand-in for the host: the OpenShift 3 nodes of the servers tree.
package com.intellij.javaee.openshift.cloud.view;

import com.intellij.remoteServer.runtime.Deployment;

public class OS3TreeStructure {
  public static class OS3DeploymentNode {
    private final Deployment myDeployment;

    public OS3DeploymentNode(Deployment deployment) {
      myDeployment = deployment;
    }

    public Deployment getDeployment() {
      return myDeployment;
    }
  }
}

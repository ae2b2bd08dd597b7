// Stand-in for the host: deploys artifacts to a server.
package com.intellij.javaee.deployment;

import com.intellij.javaee.serverInstances.J2EEServerInstance;
import com.intellij.openapi.project.Project;

public interface DeploymentProvider {
  default void doDeploy(Project project, J2EEServerInstance instance, DeploymentModel model) {
  }

  default DeploymentMethod[] getAvailableMethods() {
    return new DeploymentMethod[0];
  }
}

// Stand-in for the host: the settings of an application-server run configuration.
package com.intellij.javaee.run.configuration;

import com.intellij.javaee.deployment.DeploymentSettings;
import com.intellij.openapi.project.Project;

public interface CommonModel {
  Project getProject();

  ServerModel getServerModel();

  DeploymentSettings getDeploymentSettings();
}

// Stand-in for the host: a run configuration that deploys a source to a server (named), with its deployment settings;
// ProgramRunnerUtil runs it.
package com.intellij.remoteServer.impl.configuration.deployment;

import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.ServerConfiguration;
import com.intellij.remoteServer.configuration.deployment.DeploymentConfiguration;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;

public class DeployToServerRunConfiguration<S extends ServerConfiguration, D extends DeploymentConfiguration> implements RunConfiguration {
  private final Project myProject;
  private final ConfigurationType myType;
  private String myServerName;
  private DeploymentSource myDeploymentSource;
  private D myDeploymentConfiguration;

  public DeployToServerRunConfiguration(Project project, ConfigurationType type) {
    myProject = project;
    myType = type;
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  @Override
  public ConfigurationType getType() {
    return myType;
  }

  public String getServerName() {
    return myServerName;
  }

  public void setServerName(String serverName) {
    myServerName = serverName;
  }

  public DeploymentSource getDeploymentSource() {
    return myDeploymentSource;
  }

  public void setDeploymentSource(DeploymentSource deploymentSource) {
    myDeploymentSource = deploymentSource;
  }

  public D getDeploymentConfiguration() {
    return myDeploymentConfiguration;
  }

  public void setDeploymentConfiguration(D deploymentConfiguration) {
    myDeploymentConfiguration = deploymentConfiguration;
  }
}

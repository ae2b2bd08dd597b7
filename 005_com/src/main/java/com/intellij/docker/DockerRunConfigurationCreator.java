package com.intellij.docker;

import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration;

import org.jetbrains.annotations.Nullable;

/**
 * Makes a Docker deploy run configuration of a source, adds it to the project's run configurations and runs it, which
 * deploys it to its server.
 */
public class DockerRunConfigurationCreator {
  private final Project myProject;

  public DockerRunConfigurationCreator(Project project) {
    myProject = project;
  }

  /**
   * Its one caller (the Dockerfile detector) passes null, so the second argument changes nothing.
   */
  public DockerRunConfigurationCreator(Project project, @Nullable Object unused) {
    this(project);
  }

  /**
   * A null server (none configured) leaves the configuration without one.
   */
  public void setupAndFireDeployment(DeploymentSource source, DockerDeploymentConfiguration configuration,
                                     @Nullable RemoteServer<DockerCloudConfiguration> server) {
    RunManager runManager = RunManager.getInstance(myProject);
    RunnerAndConfigurationSettings settings =
      runManager.createConfiguration(source.getPresentableName(), DockerCloudType.getRunConfigurationType().getFactory());
    // Unchecked cast: the Docker deploy type's factory makes deploy configurations of Docker settings.
    DeployToServerRunConfiguration<DockerCloudConfiguration, DockerDeploymentConfiguration> runConfiguration =
      (DeployToServerRunConfiguration<DockerCloudConfiguration, DockerDeploymentConfiguration>)settings.getConfiguration();
    runConfiguration.setServerName(server != null ? server.getName() : null);
    runConfiguration.setDeploymentSource(source);
    runConfiguration.setDeploymentConfiguration(configuration);
    // The source is set before the configuration is added: the Dockerfile detector reads it when told of the addition.
    runManager.addConfiguration(settings);
    ProgramRunnerUtil.executeConfiguration(myProject, settings, DefaultRunExecutor.getRunExecutorInstance());
  }
}

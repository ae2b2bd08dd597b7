// Stand-in for the host: a run configuration that deploys a source to a server (named), with its deployment settings;
// its run deploys the source through the server's connection.
package com.intellij.remoteServer.impl.configuration.deployment;

import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;
import com.intellij.remoteServer.configuration.ServerConfiguration;
import com.intellij.remoteServer.configuration.deployment.DeploymentConfiguration;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.ServerConnectionManager;
import com.intellij.remoteServer.runtime.ServerConnector;
import com.intellij.remoteServer.runtime.deployment.DeploymentLogManager;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import org.jetbrains.annotations.NotNull;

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

  /** A run deploys the source to the added server of its server name; a failure is logged. */
  @Override
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) {
    return new RunProfileState() {
      @Override
      public ExecutionResult execute(Executor executor, @NotNull ProgramRunner<?> runner) {
        deploy();
        return null;
      }
    };
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private void deploy() {
    ServerRuntimeInstance.DeploymentOperationCallback callback = new ServerRuntimeInstance.DeploymentOperationCallback() {
      @Override
      public Deployment started(@NotNull DeploymentRuntime deploymentRuntime) {
        return null;
      }

      @Override
      public void errorOccurred(@NotNull String errorMessage) {
        Logger.getInstance(DeployToServerRunConfiguration.class).warn(getName() + ": " + errorMessage);
      }
    };
    // The server is found by name alone, among servers of any type. The host's configuration also
    // matches the server type, and when no server is found it throws an ExecutionException from
    // getState instead of logging a warning.
    RemoteServer<?> server = RemoteServersManager.getInstance().getServers().stream()
      .filter(candidate -> candidate.getName().equals(myServerName)).findFirst().orElse(null);
    if (server == null) {
      callback.errorOccurred("no server named " + myServerName);
      return;
    }
    DeploymentTask<D> task = new DeploymentTask<>() {
      @Override
      public @NotNull DeploymentSource getSource() {
        return myDeploymentSource;
      }

      @Override
      public @NotNull D getConfiguration() {
        return myDeploymentConfiguration;
      }

      @Override
      public @NotNull Project getProject() {
        return myProject;
      }
    };
    ServerConnectionManager.getInstance().getConnection(server).connectIfNeeded(new ServerConnector.ConnectionCallback<D>() {
      @Override
      public void connected(@NotNull ServerRuntimeInstance<D> instance) {
        instance.deploy(task, new DeploymentLogManager() {
        }, callback);
      }

      @Override
      public void errorOccurred(@NotNull String errorMessage) {
        callback.errorOccurred(errorMessage);
      }
    });
  }
}

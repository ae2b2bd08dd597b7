// Stand-in for the host: runs a run configuration; only a deploy configuration is run here, deployed to its server
// through the server's connection.
package com.intellij.execution;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;
import com.intellij.remoteServer.configuration.deployment.DeploymentConfiguration;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration;
import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.ServerConnectionManager;
import com.intellij.remoteServer.runtime.ServerConnector;
import com.intellij.remoteServer.runtime.deployment.DeploymentLogManager;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import org.jetbrains.annotations.NotNull;

public final class ProgramRunnerUtil {
  private static final Logger LOG = Logger.getInstance(ProgramRunnerUtil.class);

  private ProgramRunnerUtil() {
  }

  public static void executeConfiguration(Project project, RunnerAndConfigurationSettings configuration, Executor executor) {
    if (configuration.getConfiguration() instanceof DeployToServerRunConfiguration<?, ?> deployConfiguration) {
      deploy(project, configuration.getName(), deployConfiguration);
    }
  }

  /** Deploys the configuration's source to the added server of its server name; a failure is logged. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static <D extends DeploymentConfiguration> void deploy(Project project, String name, DeployToServerRunConfiguration<?, D> configuration) {
    ServerRuntimeInstance.DeploymentOperationCallback callback = new ServerRuntimeInstance.DeploymentOperationCallback() {
      @Override
      public Deployment started(@NotNull DeploymentRuntime deploymentRuntime) {
        return null;
      }

      @Override
      public void errorOccurred(@NotNull String errorMessage) {
        LOG.warn(name + ": " + errorMessage);
      }
    };
    RemoteServer<?> server = RemoteServersManager.getInstance().getServers().stream()
      .filter(candidate -> candidate.getName().equals(configuration.getServerName())).findFirst().orElse(null);
    if (server == null) {
      callback.errorOccurred("no server named " + configuration.getServerName());
      return;
    }
    DeploymentTask<D> task = new DeploymentTask<>() {
      @Override
      public @NotNull DeploymentSource getSource() {
        return configuration.getDeploymentSource();
      }

      @Override
      public @NotNull D getConfiguration() {
        return configuration.getDeploymentConfiguration();
      }

      @Override
      public @NotNull Project getProject() {
        return project;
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

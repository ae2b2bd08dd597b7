// Stand-in for the host: a connected remote server.
package com.intellij.remoteServer.runtime.deployment;

import com.intellij.remoteServer.configuration.deployment.DeploymentConfiguration;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.runtime.Deployment;
import org.jetbrains.annotations.NotNull;

/**
 * Deployments come back as the list computeDeployments returns, whereas the platform's
 * computeDeployments hands them to a callback.
 */
public abstract class ServerRuntimeInstance<D extends DeploymentConfiguration> {
  public abstract void deploy(@NotNull DeploymentTask<D> task, @NotNull DeploymentLogManager logManager,
                              @NotNull DeploymentOperationCallback callback);

  public @NotNull String getDeploymentName(@NotNull DeploymentSource source) {
    return source.getPresentableName();
  }

  public abstract void disconnect();

  /** The deployments found on the server now, as the servers view lists them (none here). */
  public @NotNull java.util.List<Deployment> computeDeployments() throws Exception {
    return java.util.List.of();
  }

  public interface RemoteOperationCallback {
    void errorOccurred(@NotNull String errorMessage);
  }

  public interface DeploymentOperationCallback extends RemoteOperationCallback {
    Deployment started(@NotNull DeploymentRuntime deploymentRuntime);

    default void succeeded(@NotNull DeploymentRuntime deploymentRuntime) {
    }
  }
}

// Stand-in for the host: a connection to a remote server.
package com.intellij.remoteServer.runtime;

import com.intellij.remoteServer.configuration.deployment.DeploymentConfiguration;
import org.jetbrains.annotations.NotNull;

public interface ServerConnection<D extends DeploymentConfiguration> {
  void connectIfNeeded(@NotNull ServerConnector.ConnectionCallback<D> callback);

  /** Connects if needed, then deploys the task through the connected runtime instance. */
  void deploy(@NotNull com.intellij.remoteServer.runtime.deployment.DeploymentTask<D> task,
              @NotNull com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance.DeploymentOperationCallback callback);

  default void computeDeployments(@NotNull Runnable onFinished) {
    onFinished.run();
  }

  default @NotNull java.util.Collection<com.intellij.remoteServer.runtime.Deployment> getDeployments() {
    return java.util.Collections.emptyList();
  }
}

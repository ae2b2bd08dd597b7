// Stand-in for the host: a connection to a remote server.
package com.intellij.remoteServer.runtime;

import com.intellij.remoteServer.configuration.deployment.DeploymentConfiguration;
import org.jetbrains.annotations.NotNull;

public interface ServerConnection<D extends DeploymentConfiguration> {
  void connectIfNeeded(@NotNull ServerConnector.ConnectionCallback<D> callback);

  void disconnect();

  /**
   * Runs onFinished at once; the platform first loads deployments.
   */
  default void computeDeployments(@NotNull Runnable onFinished) {
    onFinished.run();
  }

  default @NotNull java.util.Collection<com.intellij.remoteServer.runtime.Deployment> getDeployments() {
    return java.util.Collections.emptyList();
  }
}

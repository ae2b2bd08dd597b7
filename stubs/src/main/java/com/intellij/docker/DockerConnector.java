// Stand-in for the host: connects to a Docker engine (none is reachable here).
package com.intellij.docker;

import com.intellij.remoteServer.runtime.ServerConnector;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import org.jetbrains.annotations.NotNull;

public class DockerConnector extends ServerConnector<DockerDeploymentConfiguration> {
  public DockerConnector(DockerCloudConfiguration configuration, ServerTaskExecutor taskExecutor) {
  }

  @Override
  public void connect(@NotNull ConnectionCallback<DockerDeploymentConfiguration> callback) {
    callback.errorOccurred("No Docker engine is reachable here");
  }
}

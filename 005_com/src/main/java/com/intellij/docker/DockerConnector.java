package com.intellij.docker;

import com.intellij.remoteServer.runtime.ServerConnector;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;

/**
 * Connects to the Docker engine of a configuration: a runtime instance over the Docker agent,
 * which reports the connection (or the engine's error) to the callback.
 */
public class DockerConnector extends ServerConnector<DockerDeploymentConfiguration> {
  private final DockerCloudConfiguration myConfiguration;
  private final ServerTaskExecutor myTaskExecutor;

  public DockerConnector(DockerCloudConfiguration configuration, ServerTaskExecutor taskExecutor) {
    myConfiguration = configuration;
    myTaskExecutor = taskExecutor;
  }

  @Override
  public void connect(@NotNull ConnectionCallback<DockerDeploymentConfiguration> callback) {
    final DockerServerRuntimeInstance instance;
    try {
      instance = new DockerServerRuntimeInstance(myConfiguration, myTaskExecutor, Collections.emptyList());
    }
    catch (Exception e) {
      callback.errorOccurred(String.valueOf(e.getMessage()));
      return;
    }
    instance.connect(callback);
  }
}

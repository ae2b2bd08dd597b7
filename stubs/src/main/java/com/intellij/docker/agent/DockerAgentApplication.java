// Stand-in for the host: a container the Docker agent manages (the agent is not here).
package com.intellij.docker.agent;

import com.intellij.docker.agent.settings.DockerAgentContainerInspection;
import com.intellij.docker.remote.run.runtime.RemoteDockerCloudLoggingHandler;

import java.io.InputStream;
import java.util.function.Consumer;

public interface DockerAgentApplication extends com.intellij.remoteServer.agent.util.CloudRemoteApplication {
  String getContainerId();

  String getContainerName();

  void startContainer();

  void attach(RemoteDockerCloudLoggingHandler loggingHandler);

  void deleteContainer();

  void deleteImage();

  void deleteContainerWithVolumes();

  void stopContainerImmediate(Consumer<String> logger);

  int waitForExit();

  DockerAgentContainerInspection inspect();

  InputStream copyArchiveFromContainer(String resourcePath);
}

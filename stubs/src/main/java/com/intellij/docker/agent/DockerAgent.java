// Stand-in for the host: the Docker agent (it runs in the agent class loader, which is not here).
package com.intellij.docker.agent;

import com.intellij.docker.remote.run.runtime.RemoteDockerCloudLoggingHandler;

public interface DockerAgent extends com.intellij.remoteServer.agent.util.CloudAgentBase {
  DockerAgentDeployment createDeployment(DockerAgentDeploymentConfig config, RemoteDockerCloudLoggingHandler loggingHandler,
                                         DockerAgentPathMapper pathMapper);

  default void connect(DockerAgentConfig config, com.intellij.remoteServer.agent.util.CloudAgentLogger logger,
                       com.intellij.remoteServer.util.AgentTaskExecutor executor) {
  }

  default void disconnect() {
  }

  default com.intellij.docker.agent.settings.DockerAgentContainerConfig parseCliOptions(DockerParseCliConfig config,
                                                                                        DockerAgentPathMapper pathMapper) {
    return null;
  }

  default OngoingProcess pullImage(DockerAgentRepositoryConfig repositoryConfig, DockerAgentProgressCallback progressCallback) {
    return null;
  }

  default void imageRegistryAuth(Object authConfig) {
  }

  /** The container of that name, or null when the engine has none. */
  default DockerAgentApplication findContainerByName(String containerName) {
    return null;
  }

  /** The containers the engine holds, running or not, and its images. */
  @Override
  default java.util.List<DockerAgentApplication> getApplications() {
    return java.util.Collections.emptyList();
  }

  /** The containers (running or not) that carry every one of these labels. */
  default java.util.List<DockerAgentApplication> findContainersByLabels(java.util.Map<String, String> labels) {
    return java.util.Collections.emptyList();
  }
}

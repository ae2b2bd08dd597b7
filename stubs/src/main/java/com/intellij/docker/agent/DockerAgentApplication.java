// Stand-in for the host: a container or an image the Docker agent manages (the agent is not here).
package com.intellij.docker.agent;

import com.intellij.docker.agent.settings.DockerAgentContainerInspection;
import com.intellij.docker.remote.run.runtime.RemoteDockerCloudLoggingHandler;

import java.io.InputStream;
import java.util.Set;
import java.util.function.Consumer;

public interface DockerAgentApplication extends com.intellij.remoteServer.agent.util.CloudRemoteApplication {
  String getContainerId();

  String getContainerName();

  /** The image's id ("sha256:..."), for an image; null for a container. */
  String getImageId();

  /** The image's tags ("name:tag"; none when untagged), for an image; null for a container. */
  Set<String> getImageRepoTags();

  /** Tags the image with the config's qualified tag ("repository:tag") and pushes it to its registry. */
  OngoingProcess pushImage(DockerAgentRepositoryConfig repositoryConfig, DockerAgentProgressCallback progressCallback);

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

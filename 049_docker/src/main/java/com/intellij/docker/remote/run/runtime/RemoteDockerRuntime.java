package com.intellij.docker.remote.run.runtime;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.agent.DockerAgent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.io.IOException;

/**
 * A connection to a Docker engine through the agent, as remote interpreters use it.
 */
public interface RemoteDockerRuntime {
  /**
   * Connects to the account's Docker engine. The agent is loaded and connected by the host Docker
   * plug-in, which this build does not hold, so no engine is reachable here.
   */
  static RemoteDockerRuntime create(DockerCloudConfiguration account, Project project) throws ServerRuntimeException {
    throw new ServerRuntimeException("No Docker engine is reachable here");
  }

  Project getProject();

  DockerCloudConfiguration getAccount();

  DockerAgent getAgent();

  <T> T executeAgentTask(Computable<T> task) throws ServerRuntimeException;

  RemoteDockerApplicationRuntime findContainerByName(String containerName) throws ServerRuntimeException;

  void pullImage(String imageTag) throws IOException, ServerRuntimeException;
}

package com.intellij.docker.compose;

import com.intellij.docker.compose.commands.CreateContainerRunCmd;
import com.intellij.docker.compose.commands.CreateContainerUpCmd;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;

/**
 * Runs docker-compose on a Docker engine: the commands it creates run docker-compose inside a
 * helper container.
 */
public interface DockerComposeClient {
  RemoteDockerRuntime getDockerRuntime();

  CreateContainerUpCmd createUpContainer();

  CreateContainerRunCmd createRunServiceContainer();
}

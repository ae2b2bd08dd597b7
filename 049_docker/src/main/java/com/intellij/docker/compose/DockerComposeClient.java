package com.intellij.docker.compose;

import com.intellij.docker.compose.commands.CreateContainerRunCmd;
import com.intellij.docker.compose.commands.CreateContainerUpCmd;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;

/**
 * Runs docker-compose on a Docker engine: the commands it creates run docker-compose inside a
 * helper container.
 */
public class DockerComposeClient {
  private final RemoteDockerRuntime myDockerRuntime;

  public DockerComposeClient(RemoteDockerRuntime dockerRuntime) {
    myDockerRuntime = dockerRuntime;
  }

  public RemoteDockerRuntime getDockerRuntime() {
    return myDockerRuntime;
  }

  public CreateContainerUpCmd createUpContainer() {
    return new CreateContainerUpCmd(myDockerRuntime);
  }

  public CreateContainerRunCmd createRunServiceContainer() {
    return new CreateContainerRunCmd(myDockerRuntime);
  }
}

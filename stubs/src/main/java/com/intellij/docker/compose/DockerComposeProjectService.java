// Stand-in for the host: runs docker-compose containers one project at a time (no Docker engine here).
package com.intellij.docker.compose;

import com.intellij.execution.process.ProcessOutput;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.nio.file.Path;

public class DockerComposeProjectService {
  private static final DockerComposeProjectService INSTANCE = new DockerComposeProjectService();

  public static DockerComposeProjectService getInstance() {
    return INSTANCE;
  }

  public void runDockerComposeContainer(Path configurationPath, Runnable task) {
    task.run();
  }

  public ProcessOutput runDockerComposeContainer(Path configurationPath, Object applicationRuntime, String title)
    throws ServerRuntimeException {
    throw new ServerRuntimeException("No Docker engine is reachable here");
  }
}

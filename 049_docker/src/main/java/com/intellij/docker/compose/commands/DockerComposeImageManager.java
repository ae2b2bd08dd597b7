package com.intellij.docker.compose.commands;

import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.io.IOException;

/**
 * The image of the helper container that runs docker-compose: the published compose image, whose entry point is
 * docker-compose, so the container's command is compose's arguments.
 */
public class DockerComposeImageManager {
  private static final String IMAGE_NAME = "docker/compose";

  private final RemoteDockerRuntime myDockerRuntime;

  public DockerComposeImageManager(RemoteDockerRuntime dockerRuntime) {
    myDockerRuntime = dockerRuntime;
  }

  public String getImageName() {
    return IMAGE_NAME;
  }

  /** Puts the image on an engine that lacks it: the engine pulls it from its registry. */
  public void buildImage() throws IOException, ServerRuntimeException {
    myDockerRuntime.pullImage(IMAGE_NAME);
  }
}

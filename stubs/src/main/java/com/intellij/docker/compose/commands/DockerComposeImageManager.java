// Stand-in for the host: the image that runs docker-compose inside a container (no Docker engine here).
package com.intellij.docker.compose.commands;

import com.intellij.remoteServer.util.ServerRuntimeException;

import java.io.IOException;

public class DockerComposeImageManager {
  public DockerComposeImageManager(Object dockerRuntime) {
  }

  public String getImageName() {
    return "docker/compose";
  }

  public void buildImage() throws IOException, ServerRuntimeException {
    throw new ServerRuntimeException("No Docker engine is reachable here");
  }
}

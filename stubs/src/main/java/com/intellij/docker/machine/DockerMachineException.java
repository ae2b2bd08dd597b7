// Stand-in for the host: docker-machine failed.
package com.intellij.docker.machine;

public class DockerMachineException extends RuntimeException {
  public DockerMachineException(String message) {
    super(message);
  }
}

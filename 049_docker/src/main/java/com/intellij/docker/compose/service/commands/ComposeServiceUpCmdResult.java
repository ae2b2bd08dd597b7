package com.intellij.docker.compose.service.commands;

import com.intellij.docker.remote.run.runtime.DockerExecProcess;

/**
 * The process of the service that "docker-compose up" started.
 */
public class ComposeServiceUpCmdResult {
  private final DockerExecProcess myProcess;

  public ComposeServiceUpCmdResult(DockerExecProcess process) {
    myProcess = process;
  }

  public DockerExecProcess getTargetServiceProcess() {
    return myProcess;
  }
}

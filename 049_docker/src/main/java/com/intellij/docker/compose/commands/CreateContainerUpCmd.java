/*
 * Chained with-methods, returning the same object, collect the compose files and environment of an
 * "up" helper container. exec() passes the object to a new CreateContainerUpCmdExec on the same
 * engine runtime, and any setting not given stays null.
 */
package com.intellij.docker.compose.commands;

import com.intellij.docker.remote.run.runtime.RemoteDockerApplicationRuntime;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The settings of a "docker-compose up" helper container; exec() creates it.
 */
public class CreateContainerUpCmd {
  private final RemoteDockerRuntime myDockerRuntime;
  private List<String> myConfigurationFiles;
  private Map<String, String> myEnvs;

  public CreateContainerUpCmd(RemoteDockerRuntime dockerRuntime) {
    myDockerRuntime = dockerRuntime;
  }

  public List<String> getConfigurationFiles() {
    return myConfigurationFiles;
  }

  public CreateContainerUpCmd withConfigurationFiles(List<Path> configurationFiles) {
    // Each Path becomes its string form, in the given order; the list itself must not be null.
    myConfigurationFiles = configurationFiles.stream().map(Path::toString).collect(Collectors.toList());
    return this;
  }

  public Map<String, String> getEnvs() {
    return myEnvs;
  }

  public CreateContainerUpCmd withEnvs(Map<String, String> envs) {
    // The map is kept as given, not copied, so later changes by the caller show here.
    myEnvs = envs;
    return this;
  }

  public RemoteDockerApplicationRuntime exec() throws IOException, ServerRuntimeException {
    return new CreateContainerUpCmdExec(myDockerRuntime).exec(this);
  }
}

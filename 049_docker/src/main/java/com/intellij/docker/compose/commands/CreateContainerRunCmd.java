/*
 * Chained with-methods, each returning the same object, collect the compose files, environment,
 * service name and service command of one helper container. exec() hands the whole object to a new
 * CreateContainerRunCmdExec bound to the same engine runtime. Each setting stays null until its
 * with-method is called, and the getters return the stored values as they are.
 */
package com.intellij.docker.compose.commands;

import com.intellij.docker.remote.run.runtime.RemoteDockerApplicationRuntime;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The settings of a "docker-compose run" helper container for one service; exec() creates it.
 */
public class CreateContainerRunCmd {
  private final RemoteDockerRuntime myDockerRuntime;
  private List<String> myConfigurationFiles;
  private Map<String, String> myEnvs;
  private String myServiceName;
  private List<String> myServiceCmd;

  public CreateContainerRunCmd(RemoteDockerRuntime dockerRuntime) {
    myDockerRuntime = dockerRuntime;
  }

  public List<String> getConfigurationFiles() {
    return myConfigurationFiles;
  }

  public CreateContainerRunCmd withConfigurationFiles(List<Path> configurationFiles) {
    // Each Path becomes its string form, in the order given; a null list throws a
    // NullPointerException here.
    myConfigurationFiles = configurationFiles.stream().map(Path::toString).collect(Collectors.toList());
    return this;
  }

  public Map<String, String> getEnvs() {
    return myEnvs;
  }

  public CreateContainerRunCmd withEnvs(Map<String, String> envs) {
    myEnvs = envs;
    return this;
  }

  public String getServiceName() {
    return myServiceName;
  }

  public CreateContainerRunCmd withServiceName(String serviceName) {
    myServiceName = serviceName;
    return this;
  }

  public List<String> getServiceCmd() {
    return myServiceCmd;
  }

  public CreateContainerRunCmd withServiceCmd(String... serviceCmd) {
    // A call with no arguments gives an empty list, while an explicit null array leaves the
    // command null. Arrays.asList wraps the caller's array, so later writes to that array show in
    // the list.
    myServiceCmd = serviceCmd == null ? null : Arrays.asList(serviceCmd);
    return this;
  }

  public RemoteDockerApplicationRuntime exec() throws IOException, ServerRuntimeException {
    return new CreateContainerRunCmdExec(myDockerRuntime).exec(this);
  }
}

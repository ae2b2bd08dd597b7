/*
 * Settings come from AbstractServiceCmd, to which getThis() gives this object as its concrete
 * type. exec() hands the whole command to the executor given at construction.
 */
package com.intellij.docker.compose.service.commands;

import com.intellij.docker.remote.run.runtime.RemoteDockerApplicationRuntime;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.io.IOException;

/**
 * The settings of a compose service started with "docker-compose run".
 */
public class ComposeServiceRunCmd extends AbstractServiceCmd<ComposeServiceRunCmd> {
  private final ComposeServiceRunCmdExec myExec;

  public ComposeServiceRunCmd() {
    // No executor is kept, so this form can hold settings, but exec() on it throws a
    // NullPointerException.
    this(null);
  }

  public ComposeServiceRunCmd(ComposeServiceRunCmdExec exec) {
    myExec = exec;
  }

  public RemoteDockerApplicationRuntime exec() throws IOException, InterruptedException, ServerRuntimeException {
    return myExec.exec(this);
  }

  @Override
  protected ComposeServiceRunCmd getThis() {
    return this;
  }
}

/*
 * getThis() gives AbstractServiceCmd this object as its concrete type. exec() passes the command
 * to its executor and returns a result holding the process.
 */
package com.intellij.docker.compose.service.commands;

import com.intellij.remoteServer.util.ServerRuntimeException;

import java.io.IOException;

/**
 * The settings of a compose service started with "docker-compose up".
 */
public class ComposeServiceUpCmd extends AbstractServiceCmd<ComposeServiceUpCmd> {
  private final ComposeServiceUpCmdExec myExec;

  public ComposeServiceUpCmd() {
    // With no executor, exec() throws a NullPointerException.
    this(null);
  }

  public ComposeServiceUpCmd(ComposeServiceUpCmdExec exec) {
    myExec = exec;
  }

  public ComposeServiceUpCmdResult exec() throws IOException, InterruptedException, ServerRuntimeException {
    return myExec.exec(this);
  }

  @Override
  protected ComposeServiceUpCmd getThis() {
    return this;
  }
}

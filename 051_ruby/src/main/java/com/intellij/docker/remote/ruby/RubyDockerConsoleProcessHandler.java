package com.intellij.docker.remote.ruby;

import com.intellij.docker.remote.run.runtime.DockerExecProcess;

import org.jetbrains.annotations.NotNull;

/**
 * The handler of a Ruby console process running in a container.
 */
public class RubyDockerConsoleProcessHandler extends RubyDockerProcessHandler {
  public RubyDockerConsoleProcessHandler(@NotNull DockerExecProcess process, @NotNull String commandLine) {
    super(process, commandLine, null);
  }
}

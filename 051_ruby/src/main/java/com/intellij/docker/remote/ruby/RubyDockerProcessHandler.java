package com.intellij.docker.remote.ruby;

import com.intellij.docker.remote.run.runtime.DockerExecProcess;
import com.intellij.execution.process.ProcessHandler;

import java.io.OutputStream;
import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The handler of a Ruby process running in a container.
 */
public class RubyDockerProcessHandler extends ProcessHandler {
  private final DockerExecProcess myProcess;

  public RubyDockerProcessHandler(@NotNull DockerExecProcess process, @NotNull String commandLine, @Nullable Charset charset) {
    myProcess = process;
  }

  @Override
  public @Nullable OutputStream getProcessInput() {
    return myProcess.getOutputStream();
  }

  @Override
  protected void destroyProcessImpl() {
    myProcess.destroy();
  }
}

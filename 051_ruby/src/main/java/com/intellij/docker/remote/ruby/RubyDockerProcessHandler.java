package com.intellij.docker.remote.ruby;

import com.intellij.docker.remote.run.runtime.DockerExecProcess;
import com.intellij.execution.process.OSProcessHandler;

import java.io.OutputStream;
import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The handler of a Ruby process running in a container: it hands on the container's output and ends with its exit code.
 */
public class RubyDockerProcessHandler extends OSProcessHandler {
  private final DockerExecProcess myProcess;

  public RubyDockerProcessHandler(@NotNull DockerExecProcess process, @NotNull String commandLine, @Nullable Charset charset) {
    super(process, commandLine, charset);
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

// Stand-in for the host: the handler of a remote process whose output is shown in colour.
package com.intellij.remote;

import com.intellij.execution.process.ProcessHandler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.OutputStream;
import java.nio.charset.Charset;

public class ColoredRemoteProcessHandler<T extends RemoteProcess> extends ProcessHandler {
  private final T myProcess;
  protected final String myCommandLine;

  public ColoredRemoteProcessHandler(@NotNull T process, @Nullable String commandLine, @Nullable Charset charset) {
    myProcess = process;
    myCommandLine = commandLine;
  }

  public @NotNull T getProcess() {
    return myProcess;
  }

  @Override
  public @Nullable OutputStream getProcessInput() {
    return myProcess.getOutputStream();
  }
}

// Stand-in for the host: a command line to start a process.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GeneralCommandLine {
  private String myExePath;
  private final List<String> myParameters = new ArrayList<>();
  private File myWorkDirectory;

  public void setExePath(@NotNull String exePath) {
    myExePath = exePath;
  }

  public void addParameter(@NotNull String parameter) {
    myParameters.add(parameter);
  }

  public void addParameters(@NotNull List<String> parameters) {
    myParameters.addAll(parameters);
  }

  public void setWorkDirectory(@Nullable String path) {
    myWorkDirectory = path == null ? null : new File(path);
  }

  public @NotNull String getCommandLineString() {
    List<String> all = new ArrayList<>();
    all.add(myExePath);
    all.addAll(myParameters);
    return String.join(" ", all);
  }

  public @NotNull Process createProcess() throws ExecutionException {
    List<String> command = new ArrayList<>();
    command.add(myExePath);
    command.addAll(myParameters);
    try {
      return new ProcessBuilder(command).directory(myWorkDirectory).start();
    }
    catch (IOException e) {
      throw new ExecutionException(e);
    }
  }
}

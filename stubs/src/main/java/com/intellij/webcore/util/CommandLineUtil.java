// Stand-in for the host: helpers that set up the environment and working directory of a command line.
package com.intellij.webcore.util;

import com.intellij.execution.configurations.GeneralCommandLine;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.Map;

public final class CommandLineUtil {
  private CommandLineUtil() {
  }

  /** Adds the given variables to the command line's environment; with passParentEnvs the parent's environment is kept under them. */
  public static void configureEnvironment(@NotNull GeneralCommandLine commandLine, boolean passParentEnvs, @NotNull Map<String, String> envs) {
    commandLine.withParentEnvironmentType(passParentEnvs ? GeneralCommandLine.ParentEnvironmentType.CONSOLE : GeneralCommandLine.ParentEnvironmentType.NONE);
    commandLine.getEnvironment().putAll(envs);
  }

  public static void setWorkingDirectoryAndPWD(@NotNull GeneralCommandLine commandLine, @NotNull String workingDirectory) {
    setWorkingDirectory(commandLine, new File(workingDirectory), true);
  }

  /** Runs the command line from the directory; with setPwd the PWD variable names it too. */
  public static void setWorkingDirectory(@NotNull GeneralCommandLine commandLine, @Nullable File workingDirectory, boolean setPwd) {
    if (workingDirectory != null) {
      commandLine.setWorkDirectory(workingDirectory.getPath());
      if (setPwd) {
        commandLine.getEnvironment().put("PWD", workingDirectory.getPath());
      }
    }
  }
}

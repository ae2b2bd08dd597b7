// Stand-in for the host: starts a server through a Java command line.
package com.intellij.javaee.run.configuration;

import com.intellij.execution.configurations.GeneralCommandLine;
import org.jetbrains.annotations.NotNull;

public interface JavaCommandLineStartupPolicy {
  /** The command line that starts the server installed in the home folder. */
  @NotNull GeneralCommandLine createCommandLine(@NotNull String serverHome);
}

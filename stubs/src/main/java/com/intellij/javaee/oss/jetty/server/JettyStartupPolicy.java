// Stand-in for the host: starts Jetty through a Java command line.
package com.intellij.javaee.oss.jetty.server;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.javaee.run.configuration.JavaCommandLineStartupPolicy;
import org.jetbrains.annotations.NotNull;

import java.io.File;

public class JettyStartupPolicy implements JavaCommandLineStartupPolicy {
  /** {@code java -Djetty.home=<home> -jar <home>/start.jar} in the home folder, with the Java the host runs on. */
  @Override
  public @NotNull GeneralCommandLine createCommandLine(@NotNull String serverHome) {
    GeneralCommandLine commandLine = new GeneralCommandLine(new File(System.getProperty("java.home"), "bin/java").getPath(),
                                                           "-Djetty.home=" + serverHome, "-jar", new File(serverHome, "start.jar").getPath());
    commandLine.setWorkDirectory(serverHome);
    return commandLine;
  }
}

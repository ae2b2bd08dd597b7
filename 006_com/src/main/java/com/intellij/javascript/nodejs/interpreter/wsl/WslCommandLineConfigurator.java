/*
 * Rewrites a node command line so that it runs through wsl.exe inside the interpreter's
 * distribution. It also tags the command line so that isWslConfigured can later tell which lines
 * went through here.
 */
package com.intellij.javascript.nodejs.interpreter.wsl;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.wsl.WSLDistribution;
import com.intellij.javascript.nodejs.interpreter.NodeCommandLineConfigurator;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/** Runs node's command line inside a WSL distribution: 'wsl.exe -d NAME --exec NODE args...'. */
public final class WslCommandLineConfigurator implements NodeCommandLineConfigurator {
  private static final Key<Boolean> WSL_CONFIGURED = Key.create("nodejs.wsl.configured");

  private final WslNodeInterpreter myInterpreter;

  public WslCommandLineConfigurator(@NotNull WslNodeInterpreter interpreter) {
    myInterpreter = interpreter;
  }

  @Override
  public void configure(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    WSLDistribution distribution = myInterpreter.getDistribution();
    if (distribution == null) {
      // Thrown before anything is changed, so a failed configure leaves the command line
      // untouched.
      throw new ExecutionException("Please specify WSL distribution");
    }
    List<String> prefix = List.of("-d", distribution.getMsId(), "--exec", myInterpreter.getNodePath());
    // Prepending from last to first leaves the prefix in order before the original arguments, e.g.
    // [app.js] becomes [-d, Ubuntu, --exec, /usr/bin/node, app.js].
    for (int i = prefix.size() - 1; i >= 0; i--) {
      commandLine.getParametersList().prepend(prefix.get(i));
    }
    commandLine.setExePath("wsl.exe");
    commandLine.putUserData(WSL_CONFIGURED, Boolean.TRUE);
  }

  public static boolean isWslConfigured(@NotNull GeneralCommandLine commandLine) {
    return Boolean.TRUE.equals(commandLine.getUserData(WSL_CONFIGURED));
  }
}

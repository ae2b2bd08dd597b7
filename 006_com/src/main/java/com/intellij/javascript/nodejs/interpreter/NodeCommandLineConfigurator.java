package com.intellij.javascript.nodejs.interpreter;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.interpreter.wsl.WslCommandLineConfigurator;
import com.intellij.javascript.nodejs.interpreter.wsl.WslNodeInterpreter;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/** Makes a command line whose parameters are node's arguments run on a given interpreter. */
public interface NodeCommandLineConfigurator {

  void configure(@NotNull GeneralCommandLine commandLine) throws ExecutionException;

  /** The configurator of a local or WSL interpreter; other kinds cannot run a command line of this machine. */
  static @NotNull NodeCommandLineConfigurator find(@NotNull NodeJsInterpreter interpreter) throws ExecutionException {
    if (interpreter instanceof WslNodeInterpreter) {
      return new WslCommandLineConfigurator((WslNodeInterpreter)interpreter);
    }
    NodeJsLocalInterpreter local = NodeJsLocalInterpreter.castAndValidate(interpreter);
    return commandLine -> commandLine.setExePath(local.getInterpreterSystemDependentPath());
  }

  static @NotNull NodeCommandLineConfigurator find(@NotNull NodeJsInterpreterRef interpreterRef, @NotNull Project project)
    throws ExecutionException {
    return find(interpreterRef.resolveNotNull(project));
  }
}

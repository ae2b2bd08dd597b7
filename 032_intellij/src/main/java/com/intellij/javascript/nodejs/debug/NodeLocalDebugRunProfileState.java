/*
 * Contract for a local Node run state that can start the process with a given debug port and fold
 * its command line in the console.
 */
package com.intellij.javascript.nodejs.debug;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;

import org.jetbrains.annotations.NotNull;

public interface NodeLocalDebugRunProfileState {
  @NotNull
  ExecutionResult executeWithDebugPort(int debugPort) throws ExecutionException;

  void foldCommandLine(@NotNull ConsoleView consoleView, @NotNull ProcessHandler processHandler);
}

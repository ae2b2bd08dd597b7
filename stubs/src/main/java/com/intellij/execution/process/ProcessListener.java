// Stand-in for the host: listens to a process's life.
package com.intellij.execution.process;

import org.jetbrains.annotations.NotNull;

public interface ProcessListener {
  default void startNotified(ProcessEvent event) {
  }

  default void processTerminated(@NotNull ProcessEvent event) {
  }

  default void processWillTerminate(@NotNull ProcessEvent event, boolean willBeDestroyed) {
  }

  default void onTextAvailable(ProcessEvent event, com.intellij.openapi.util.Key outputType) {
  }
}

package com.intellij.lang.javascript.service.protocol;

import com.intellij.execution.process.ProcessHandler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Starts a language service process and tells when it is ready to take commands. */
public interface JSLanguageServiceConnector {
  @Nullable
  ProcessHandler connect() throws Exception;

  /** Waits until the started process reports that it is ready; false on error or timeout. */
  boolean awaitReadyNotification(@NotNull ProcessHandler processHandler);

  @Nullable
  String getInitializeError();
}

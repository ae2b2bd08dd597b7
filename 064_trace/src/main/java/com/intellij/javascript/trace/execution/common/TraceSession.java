package com.intellij.javascript.trace.execution.common;

import com.intellij.execution.process.ProcessHandler;
import org.jetbrains.annotations.NotNull;

/** A tracing session: the traced process and its connection to the tracer, which saves and loads traces. */
public interface TraceSession {
  ProcessHandler getProcessHandler();

  void saveTrace(@NotNull TraceSavedHandler onTraceSaved);

  void loadTrace(@NotNull String trace, @NotNull TraceLoadedHandler onTraceLoaded);

  /** True once a saved trace has been loaded into this session. */
  boolean isLoaded();

  void onTraceLoaded(@NotNull TraceLoadedHandler onTraceLoaded);

  void onSessionStopped(@NotNull Runnable onSessionStopped);

  boolean isRunning();

  boolean isNodeJsSession();
}

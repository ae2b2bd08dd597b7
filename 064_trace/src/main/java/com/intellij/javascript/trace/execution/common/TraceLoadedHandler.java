package com.intellij.javascript.trace.execution.common;

import org.jetbrains.annotations.NotNull;

/** Told when the tracer has loaded a saved trace, with the id of that trace. */
public interface TraceLoadedHandler {
  void traceLoaded(@NotNull String traceId);
}

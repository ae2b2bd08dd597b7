package com.intellij.javascript.trace.execution.common;

import org.jetbrains.annotations.NotNull;

/** Told when the tracer has saved the trace, with the file it was saved to. */
public interface TraceSavedHandler {
  void traceSaved(@NotNull String filename);
}

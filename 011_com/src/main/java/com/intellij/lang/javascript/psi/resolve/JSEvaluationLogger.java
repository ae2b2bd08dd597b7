package com.intellij.lang.javascript.psi.resolve;

import com.intellij.openapi.diagnostic.Logger;
import java.util.function.Supplier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Traces type evaluation as nested tasks in the debug log. The messages are built only while debug
 * logging is on; each task is indented by how deep it is nested on its thread.
 */
public final class JSEvaluationLogger {
  private static final Logger LOG = Logger.getInstance(JSEvaluationLogger.class);
  private static final JSEvaluationLogger INSTANCE = new JSEvaluationLogger();
  private static final ThreadLocal<Integer> ourDepth = ThreadLocal.withInitial(() -> 0);

  public static @NotNull JSEvaluationLogger getInstance() {
    return INSTANCE;
  }

  public void startTask(@NotNull Supplier<String> description) {
    int depth = ourDepth.get();
    ourDepth.set(depth + 1);
    if (LOG.isDebugEnabled()) LOG.debug("  ".repeat(depth) + description.get());
  }

  /** Closes the task startTask opened last on this thread, logging its outcome. */
  public void finishTask(@NotNull Supplier<String> result) {
    int depth = Math.max(ourDepth.get() - 1, 0);
    ourDepth.set(depth);
    if (LOG.isDebugEnabled()) LOG.debug("  ".repeat(depth) + result.get());
  }

  public static @NotNull String toPresentable(@Nullable Object value) {
    return String.valueOf(value);
  }
}

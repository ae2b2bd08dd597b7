// Stand-in for the host: runs code inside an OpenTelemetry span.
package com.intellij.diagnostic.telemetry;

import com.intellij.util.ThrowableConsumer;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Scope;
import org.jetbrains.annotations.NotNull;

public final class TraceUtil {
  private TraceUtil() {
  }

  /** Starts a span of the given name, makes it current while the operation runs on it, then ends it. */
  public static <E extends Throwable> void runWithSpanThrows(@NotNull Tracer tracer,
                                                             @NotNull String spanName,
                                                             @NotNull ThrowableConsumer<Span, E> operation) throws E {
    Span span = tracer.spanBuilder(spanName).startSpan();
    try (Scope ignored = span.makeCurrent()) {
      operation.consume(span);
    }
    finally {
      span.end();
    }
  }
}

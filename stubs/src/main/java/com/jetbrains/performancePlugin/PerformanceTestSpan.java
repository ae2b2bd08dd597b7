// Stand-in for the host: the performance-testing plug-in's tracer (records nothing here).
package com.jetbrains.performancePlugin;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.Tracer;

public final class PerformanceTestSpan {
  public static final Tracer TRACER = OpenTelemetry.noop().getTracer("performanceTest");

  private PerformanceTestSpan() {
  }
}

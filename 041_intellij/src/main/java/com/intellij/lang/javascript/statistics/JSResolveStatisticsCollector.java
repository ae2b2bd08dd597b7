package com.intellij.lang.javascript.statistics;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

/** Counts the results that references resolve to, by the way they were resolved. */
public final class JSResolveStatisticsCollector {
  /** How a reference was resolved. */
  public enum ResolveSource {
    QUALIFIED
  }

  private static final JSResolveStatisticsCollector INSTANCE = new JSResolveStatisticsCollector();

  private final Map<ResolveSource, AtomicLong> myCounts = new EnumMap<>(ResolveSource.class);

  private JSResolveStatisticsCollector() {
    for (ResolveSource source : ResolveSource.values()) myCounts.put(source, new AtomicLong());
  }

  public static @NotNull JSResolveStatisticsCollector getInstance() {
    return INSTANCE;
  }

  /** Records the number of results one resolve of this kind found. */
  public void consume(@NotNull ResolveSource source, int resultCount) {
    myCounts.get(source).addAndGet(resultCount);
  }
}

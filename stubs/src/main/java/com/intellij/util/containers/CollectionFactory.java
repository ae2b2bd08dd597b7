// Stand-in for the host: factories of the host's special maps and sets.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CollectionFactory {
  private CollectionFactory() {
  }

  /** A thread-safe map whose values the host may drop under memory pressure; here they are kept. */
  public static @NotNull <K, V> Map<K, V> createConcurrentSoftMap() {
    return new ConcurrentHashMap<>();
  }
}

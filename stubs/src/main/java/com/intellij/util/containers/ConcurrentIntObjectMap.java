// Stand-in for the host: a thread-safe map from int keys to values.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

public interface ConcurrentIntObjectMap<V> {
  @Nullable V get(int key);

  /** Stores the value; gives the value the key had, or null. */
  @Nullable V put(int key, @NotNull V value);

  /** Stores the value unless the key has one; gives the value it had, or null. */
  @Nullable V putIfAbsent(int key, @NotNull V value);

  /** Replaces the value only while the key still holds the old one; true if it did. */
  boolean replace(int key, @NotNull V oldValue, @NotNull V newValue);

  @NotNull Collection<V> values();

  boolean isEmpty();

  int size();

  void clear();
}

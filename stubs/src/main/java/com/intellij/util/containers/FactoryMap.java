// Stand-in for the host: a map that computes a missing value from its key on first read.
package com.intellij.util.containers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public final class FactoryMap<K, V> extends HashMap<K, V> {
  private final Function<? super K, ? extends V> myFactory;

  private FactoryMap(@NotNull Function<? super K, ? extends V> factory) {
    myFactory = factory;
  }

  public static @NotNull <K, V> Map<K, V> create(@NotNull Function<? super K, ? extends V> factory) {
    return new FactoryMap<>(factory);
  }

  @Override
  @SuppressWarnings("unchecked")
  public V get(Object key) {
    return computeIfAbsent((K)key, myFactory);
  }

  @Override
  public V getOrDefault(Object key, V defaultValue) {
    return get(key);
  }
}

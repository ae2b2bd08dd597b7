// Stand-in for the host: a map of keys to several values.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Values per key are kept in a set, so a repeated key and value pair is stored once; ordered keeps
 * insertion order.
 */
public class MultiValuesMap<K, V> {
  private final boolean myOrdered;
  private final Map<K, Collection<V>> myMap;

  public MultiValuesMap() {
    this(false);
  }

  public MultiValuesMap(boolean ordered) {
    myOrdered = ordered;
    myMap = ordered ? new LinkedHashMap<>() : new HashMap<>();
  }

  public void put(K key, V value) {
    myMap.computeIfAbsent(key, k -> myOrdered ? new LinkedHashSet<>() : new java.util.HashSet<>()).add(value);
  }

  @SafeVarargs
  public final void putAll(K key, V @NotNull ... values) {
    putAll(key, Arrays.asList(values));
  }

  public void putAll(K key, @NotNull Collection<? extends V> values) {
    for (V value : new ArrayList<V>(values)) put(key, value);
  }

  public @Nullable Collection<V> get(K key) {
    return myMap.get(key);
  }

  public @NotNull Set<K> keySet() {
    return myMap.keySet();
  }
}

// Stand-in for the host: a map from keys to collections of values.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MultiMap<K, V> {
  private final Map<K, Collection<V>> myMap;

  public MultiMap() {
    this(new LinkedHashMap<>());
  }

  /** A multimap over the given (empty) map, which sets the order of the keys. */
  protected MultiMap(@NotNull Map<K, Collection<V>> map) {
    myMap = map;
  }

  /** A copy holding the same keys and values. */
  public MultiMap(@NotNull MultiMap<? extends K, ? extends V> toCopy) {
    this();
    putAllValues(toCopy);
  }

  /** Every value of every key. */
  public @NotNull Collection<V> values() {
    Collection<V> result = new ArrayList<>();
    for (Collection<V> values : myMap.values()) {
      result.addAll(values);
    }
    return result;
  }

  /** Drops the key with its values; returns them, or null when there were none. */
  public Collection<V> remove(K key) {
    return myMap.remove(key);
  }

  public boolean containsKey(K key) {
    return myMap.containsKey(key);
  }

  /** Replaces the values of the key. */
  public void put(K key, @NotNull Collection<? extends V> values) {
    Collection<V> collection = createCollection();
    collection.addAll(values);
    myMap.put(key, collection);
  }

  public void putValue(K key, V value) {
    myMap.computeIfAbsent(key, k -> createCollection()).add(value);
  }

  protected @NotNull Collection<V> createCollection() {
    return new ArrayList<>();
  }

  public @NotNull Collection<V> get(K key) {
    Collection<V> values = myMap.get(key);
    return values == null ? new ArrayList<>() : values;
  }

  public @NotNull Set<Map.Entry<K, Collection<V>>> entrySet() {
    return myMap.entrySet();
  }

  public static <K, V> @NotNull MultiMap<K, V> create() {
    return new MultiMap<>();
  }

  public static <K, V> @NotNull MultiMap<K, V> createSmart() {
    return new MultiMap<>();
  }

  public static <K, V> @NotNull MultiMap<K, V> createLinked() {
    return new MultiMap<>();
  }

  /** A multimap keeping each value at most once per key. */
  public static <K, V> @NotNull MultiMap<K, V> createSet() {
    return new MultiMap<>() {
      @Override
      protected @NotNull Collection<V> createCollection() {
        return new java.util.LinkedHashSet<>();
      }
    };
  }

  public @NotNull Set<K> keySet() {
    return myMap.keySet();
  }

  public boolean isEmpty() {
    return myMap.isEmpty();
  }

  /** The number of keys. */
  public int size() {
    return myMap.size();
  }

  public @NotNull java.util.HashMap<K, Collection<V>> toHashMap() {
    return new java.util.HashMap<>(myMap);
  }

  public static <K, V> @NotNull MultiMap<K, V> empty() {
    return new MultiMap<>();
  }

  public void putValues(K key, @NotNull Collection<? extends V> values) {
    for (V value : values) {
      putValue(key, value);
    }
  }

  public void putAllValues(@NotNull MultiMap<? extends K, ? extends V> from) {
    for (Map.Entry<? extends K, ? extends Collection<? extends V>> entry : from.entrySet()) {
      putValues(entry.getKey(), entry.getValue());
    }
  }
}

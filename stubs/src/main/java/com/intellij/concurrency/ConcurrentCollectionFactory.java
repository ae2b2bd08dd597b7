// Stand-in for the host: makes thread-safe collections (here over ConcurrentHashMap; soft values are held strongly).
package com.intellij.concurrency;

import com.intellij.util.containers.ConcurrentIntObjectMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Both int-keyed maps wrap one boxed-key ConcurrentHashMap, so soft-value entries stay reachable,
 * whereas the IDE's soft-value map lets the garbage collector drop values under memory pressure.
 */
public final class ConcurrentCollectionFactory {
  private ConcurrentCollectionFactory() {
  }

  public static @NotNull <V> ConcurrentIntObjectMap<V> createConcurrentIntObjectMap() {
    return new IntObjectMap<>();
  }

  public static @NotNull <V> ConcurrentIntObjectMap<V> createConcurrentIntObjectSoftValueMap() {
    return new IntObjectMap<>();
  }

  public static @NotNull <T> Set<T> createConcurrentSet() {
    return ConcurrentHashMap.newKeySet();
  }

  private static final class IntObjectMap<V> implements ConcurrentIntObjectMap<V> {
    private final ConcurrentHashMap<Integer, V> myMap = new ConcurrentHashMap<>();

    @Override
    public @Nullable V get(int key) {
      return myMap.get(key);
    }

    @Override
    public @Nullable V put(int key, @NotNull V value) {
      return myMap.put(key, value);
    }

    @Override
    public @Nullable V putIfAbsent(int key, @NotNull V value) {
      return myMap.putIfAbsent(key, value);
    }

    @Override
    public boolean replace(int key, @NotNull V oldValue, @NotNull V newValue) {
      return myMap.replace(key, oldValue, newValue);
    }

    @Override
    public @NotNull Collection<V> values() {
      return myMap.values();
    }

    @Override
    public boolean isEmpty() {
      return myMap.isEmpty();
    }

    @Override
    public int size() {
      return myMap.size();
    }

    @Override
    public void clear() {
      myMap.clear();
    }
  }
}

// Stand-in for the host: collection helpers.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class ContainerUtil {
  private ContainerUtil() {
  }

  public static @NotNull <T> ArrayList<T> newArrayList() {
    return new ArrayList<>();
  }

  @SafeVarargs
  public static @NotNull <T> ArrayList<T> newArrayList(T... elements) {
    return new ArrayList<>(Arrays.asList(elements));
  }

  public static @NotNull <T> LinkedList<T> newLinkedList() {
    return new LinkedList<>();
  }

  @SafeVarargs
  public static @NotNull <T> HashSet<T> newHashSet(T... elements) {
    return new HashSet<>(Arrays.asList(elements));
  }

  /** Adds the given elements that are not null. */
  @SafeVarargs
  public static <T> void addAllNotNull(@NotNull Collection<? super T> collection, T... elements) {
    for (T element : elements) {
      if (element != null) collection.add(element);
    }
  }

  /** Adds the elements that are not null. */
  public static <T> void addAllNotNull(@NotNull Collection<? super T> collection, @org.jetbrains.annotations.Nullable Collection<? extends T> elements) {
    if (elements == null) return;
    for (T element : elements) {
      if (element != null) collection.add(element);
    }
  }

  public static @NotNull <T, V> List<V> mapNotNull(T @NotNull [] array, @NotNull com.intellij.util.Function<? super T, ? extends V> mapping) {
    return mapNotNull(Arrays.asList(array), mapping);
  }

  public static @NotNull <T, V> List<V> mapNotNull(@NotNull Collection<? extends T> collection,
                                                   @NotNull com.intellij.util.Function<? super T, ? extends V> mapping) {
    List<V> result = new ArrayList<>();
    for (T t : collection) {
      V v = mapping.fun(t);
      if (v != null) result.add(v);
    }
    return result;
  }

  public static @NotNull <T> List<T> collect(@NotNull java.util.Iterator<? extends T> iterator) {
    List<T> result = new ArrayList<>();
    while (iterator.hasNext()) result.add(iterator.next());
    return result;
  }

  /** The elements of both sets, those of the first first. */
  public static @NotNull <T> Set<T> union(@NotNull Set<? extends T> set, @NotNull Set<? extends T> set2) {
    Set<T> result = new java.util.LinkedHashSet<>(set);
    result.addAll(set2);
    return result;
  }

  /** The elements of both collections, those of the first first. */
  public static @NotNull <T> List<T> union(@NotNull Collection<? extends T> collection, @NotNull Collection<? extends T> collection2) {
    List<T> result = new java.util.ArrayList<>(collection);
    result.addAll(collection2);
    return result;
  }

  public static @NotNull <T> Set<T> newHashSet(@NotNull Collection<? extends T> collection) {
    return new HashSet<>(collection);
  }

  @org.jetbrains.annotations.Contract("null -> true")
  public static boolean isEmpty(@org.jetbrains.annotations.Nullable Collection<?> collection) {
    return collection == null || collection.isEmpty();
  }

  public static @NotNull <T, V> List<V> map(@NotNull Collection<? extends T> collection, @NotNull com.intellij.util.Function<? super T, ? extends V> mapping) {
    List<V> result = new ArrayList<>(collection.size());
    for (T t : collection) result.add(mapping.fun(t));
    return result;
  }

  public static <T> T getFirstItem(@org.jetbrains.annotations.Nullable Collection<? extends T> items) {
    return items == null || items.isEmpty() ? null : items.iterator().next();
  }

  public static <T> T getFirstItem(@org.jetbrains.annotations.Nullable Collection<? extends T> items, T defaultResult) {
    return items == null || items.isEmpty() ? defaultResult : items.iterator().next();
  }

  public static @NotNull <K, V> java.util.Map<K, V> newTroveMap() {
    return new gnu.trove.THashMap<>();
  }

  public static @NotNull <T> java.util.Set<T> newTroveSet() {
    return new gnu.trove.THashSet<>();
  }

  public static @NotNull <T> java.util.Set<T> newTroveSet(@NotNull Collection<? extends T> elements) {
    return new gnu.trove.THashSet<>(elements);
  }

  public static @NotNull <T, V> List<V> map2List(@NotNull Collection<? extends T> collection, @NotNull com.intellij.util.Function<? super T, ? extends V> mapping) {
    return map(collection, mapping);
  }

  public static @NotNull <T> java.util.LinkedHashSet<T> newLinkedHashSet() {
    return new java.util.LinkedHashSet<>();
  }

  public static @NotNull <T, V extends T> List<V> findAll(@NotNull Collection<? extends T> collection, @NotNull Class<V> instanceOf) {
    List<V> result = new ArrayList<>();
    for (T t : collection) if (instanceOf.isInstance(t)) result.add(instanceOf.cast(t));
    return result;
  }

  public static <T> T find(@NotNull Iterable<? extends T> iterable, @NotNull com.intellij.openapi.util.Condition<? super T> condition) {
    for (T t : iterable) if (condition.value(t)) return t;
    return null;
  }

  public static <T> T find(T @NotNull [] array, @NotNull com.intellij.openapi.util.Condition<? super T> condition) {
    return find(java.util.Arrays.asList(array), condition);
  }

  /** The elements of the first collection that the second does not hold. */
  public static @NotNull <T> Collection<T> subtract(@NotNull Collection<? extends T> from, @NotNull Collection<? extends T> what) {
    List<T> result = new ArrayList<>(from);
    result.removeAll(what);
    return result;
  }

  public static @NotNull <T> List<T> filter(@NotNull Collection<? extends T> collection, @NotNull com.intellij.openapi.util.Condition<? super T> condition) {
    List<T> result = new ArrayList<>();
    for (T t : collection) if (condition.value(t)) result.add(t);
    return result;
  }

  public static @NotNull <T> List<T> concat(@NotNull List<? extends T> list1, @NotNull List<? extends T> list2) {
    List<T> result = new ArrayList<>(list1);
    result.addAll(list2);
    return result;
  }

  @SafeVarargs
  public static @NotNull <T> Set<T> immutableSet(T @NotNull ... elements) {
    return java.util.Collections.unmodifiableSet(new java.util.LinkedHashSet<>(Arrays.asList(elements)));
  }

  @SafeVarargs
  public static @NotNull <T> List<T> newSmartList(T @NotNull ... elements) {
    return new com.intellij.util.SmartList<>(Arrays.asList(elements));
  }

  public static <T> T @NotNull [] toArray(@NotNull Collection<? extends T> collection, T @NotNull [] array) {
    return collection.toArray(array);
  }

  public static @NotNull <T> java.util.Set<T> newTroveSet(@NotNull gnu.trove.TObjectHashingStrategy<T> strategy) {
    return new gnu.trove.THashSet<>(strategy);
  }

  public static @NotNull <T> ArrayList<T> newArrayListWithCapacity(int size) {
    return new ArrayList<>(size);
  }

  public static @NotNull <K, V> java.util.HashMap<K, V> newHashMap() {
    return new java.util.HashMap<>();
  }

  /** A map of the given key/value pairs. */
  @SafeVarargs
  public static @NotNull <K, V> java.util.HashMap<K, V> newHashMap(@NotNull com.intellij.openapi.util.Pair<K, ? extends V> first,
                                                                  @NotNull com.intellij.openapi.util.Pair<K, ? extends V> @NotNull ... entries) {
    java.util.HashMap<K, V> map = new java.util.HashMap<>();
    map.put(first.getFirst(), first.getSecond());
    for (com.intellij.openapi.util.Pair<K, ? extends V> entry : entries) map.put(entry.getFirst(), entry.getSecond());
    return map;
  }

  public static @NotNull <T> ArrayList<T> newArrayList(@NotNull Iterable<? extends T> iterable) {
    ArrayList<T> result = new ArrayList<>();
    for (T t : iterable) result.add(t);
    return result;
  }

  public static <T> T getLastItem(@org.jetbrains.annotations.Nullable List<? extends T> list) {
    return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
  }

  public static <T> int indexOf(@NotNull List<? extends T> list, @NotNull com.intellij.openapi.util.Condition<? super T> condition) {
    for (int i = 0; i < list.size(); i++) if (condition.value(list.get(i))) return i;
    return -1;
  }

  public static <T> int lastIndexOf(@NotNull List<? extends T> list, @NotNull com.intellij.openapi.util.Condition<? super T> condition) {
    for (int i = list.size() - 1; i >= 0; i--) if (condition.value(list.get(i))) return i;
    return -1;
  }

  public static @NotNull <T> List<T> getFirstItems(@NotNull List<T> items, int maxItems) {
    return items.subList(0, Math.min(maxItems, items.size()));
  }

  public static @NotNull <T> List<T> sorted(@NotNull Collection<? extends T> collection, @NotNull java.util.Comparator<? super T> comparator) {
    List<T> result = new ArrayList<>(collection);
    result.sort(comparator);
    return result;
  }

  public static @NotNull <T, V> List<V> map2List(T @NotNull [] array, @NotNull com.intellij.util.Function<? super T, ? extends V> mapping) {
    return map(array, mapping);
  }

  public static @NotNull <T, V> List<V> map(T @NotNull [] array, @NotNull com.intellij.util.Function<? super T, ? extends V> mapping) {
    List<V> result = new ArrayList<>(array.length);
    for (T t : array) result.add(mapping.fun(t));
    return result;
  }

  @SafeVarargs
  public static @NotNull <T> List<T> prepend(@NotNull List<? extends T> list, T @NotNull ... values) {
    List<T> result = new ArrayList<>(Arrays.asList(values));
    result.addAll(list);
    return result;
  }

  @SafeVarargs
  public static @NotNull <T> List<T> append(@NotNull List<? extends T> list, T @NotNull ... values) {
    List<T> result = new ArrayList<>(list);
    result.addAll(Arrays.asList(values));
    return result;
  }

  public static @NotNull <T, V> List<V> flatMap(@NotNull Iterable<? extends T> iterable, @NotNull com.intellij.util.Function<? super T, ? extends List<? extends V>> mapping) {
    List<V> result = new ArrayList<>();
    for (T t : iterable) result.addAll(mapping.fun(t));
    return result;
  }

  /** A concurrent map; values are held strongly here. */
  public static @NotNull <K, V> java.util.concurrent.ConcurrentMap<K, V> createConcurrentSoftValueMap() {
    return new java.util.concurrent.ConcurrentHashMap<>();
  }

  public static @NotNull <K, V> java.util.concurrent.ConcurrentMap<K, V> newConcurrentMap() {
    return new java.util.concurrent.ConcurrentHashMap<>();
  }

  public static @NotNull String toString(@NotNull java.util.Map<?, ?> map) {
    return map.toString();
  }

  public static <T> void addIfNotNull(@NotNull Collection<? super T> result, @org.jetbrains.annotations.Nullable T element) {
    if (element != null) result.add(element);
  }

  @SafeVarargs
  public static <T> void addAll(@NotNull Collection<? super T> collection, T @NotNull ... elements) {
    collection.addAll(Arrays.asList(elements));
  }

  public static @NotNull <T> ArrayList<T> newArrayList(@NotNull Collection<? extends T> collection) {
    return new ArrayList<>(collection);
  }

  @SafeVarargs
  public static @NotNull <T> java.util.Set<T> set(T... items) {
    return new HashSet<>(Arrays.asList(items));
  }

  public static <T, V> V @NotNull [] map2Array(T @NotNull [] array, @NotNull Class<V> aClass, @NotNull com.intellij.util.Function<? super T, ? extends V> mapper) {
    return map2Array(java.util.Arrays.asList(array), aClass, mapper);
  }

  @SuppressWarnings("unchecked")
  public static <T, V> V @NotNull [] map2Array(@NotNull Collection<? extends T> collection, @NotNull Class<V> aClass, @NotNull com.intellij.util.Function<? super T, ? extends V> mapper) {
    V[] result = (V[])java.lang.reflect.Array.newInstance(aClass, collection.size());
    int i = 0;
    for (T t : collection) result[i++] = mapper.fun(t);
    return result;
  }

  public static <T, V> V @NotNull [] map2Array(@NotNull Collection<? extends T> collection, V @NotNull [] to, @NotNull com.intellij.util.Function<? super T, ? extends V> mapper) {
    V[] result = to.length >= collection.size() ? to : Arrays.copyOf(to, collection.size());
    int i = 0;
    for (T t : collection) result[i++] = mapper.fun(t);
    return result;
  }

  public static @NotNull <T> List<T> filter(T @NotNull [] array, @NotNull com.intellij.openapi.util.Condition<? super T> condition) {
    return filter(Arrays.asList(array), condition);
  }

  public static @NotNull <T> List<T> createMaybeSingletonList(@org.jetbrains.annotations.Nullable T element) {
    return element == null ? List.of() : List.of(element);
  }

  public static <T> boolean exists(@NotNull Iterable<? extends T> iterable, @NotNull com.intellij.openapi.util.Condition<? super T> condition) {
    for (T t : iterable) {
      if (condition.value(t)) return true;
    }
    return false;
  }

  public static @NotNull <K, V> ImmutableMapBuilder<K, V> immutableMapBuilder() {
    return new ImmutableMapBuilder<>();
  }

  public static final class ImmutableMapBuilder<K, V> {
    private final java.util.Map<K, V> myMap = new java.util.LinkedHashMap<>();

    public @NotNull ImmutableMapBuilder<K, V> put(K key, V value) {
      myMap.put(key, value);
      return this;
    }

    public @NotNull java.util.Map<K, V> build() {
      return java.util.Collections.unmodifiableMap(myMap);
    }
  }

  public static @NotNull <T> java.util.Set<T> newTroveSet(T @NotNull ... elements) {
    return new gnu.trove.THashSet<>(Arrays.asList(elements));
  }

  public static <T> void sort(@NotNull List<T> list, @NotNull java.util.Comparator<? super T> comparator) {
    list.sort(comparator);
  }

  public static @NotNull <T, V> Set<V> map2Set(T @NotNull [] array, @NotNull com.intellij.util.Function<? super T, ? extends V> mapper) {
    return map2Set(java.util.Arrays.asList(array), mapper);
  }

  public static @NotNull <T, V> Set<V> map2Set(@NotNull Collection<? extends T> collection, @NotNull com.intellij.util.Function<? super T, ? extends V> mapper) {
    Set<V> result = new java.util.HashSet<>();
    for (T t : collection) result.add(mapper.fun(t));
    return result;
  }

  public static <K, V> V getOrCreate(@NotNull java.util.Map<K, V> map, K key, @NotNull com.intellij.openapi.util.Factory<? extends V> factory) {
    V value = map.get(key);
    if (value == null) {
      value = factory.create();
      map.put(key, value);
    }
    return value;
  }

  public static <T> boolean equalsIdentity(@NotNull java.util.List<? extends T> list1, @NotNull java.util.List<? extends T> list2) {
    if (list1.size() != list2.size()) return false;
    for (int i = 0; i < list1.size(); i++) {
      if (list1.get(i) != list2.get(i)) return false;
    }
    return true;
  }

  public static @NotNull <T> List<T> notNullize(@org.jetbrains.annotations.Nullable List<T> list) {
    return list == null ? java.util.Collections.emptyList() : list;
  }

  public static @NotNull <T> java.util.Collection<T> notNullize(@org.jetbrains.annotations.Nullable java.util.Collection<T> collection) {
    return collection == null ? java.util.Collections.emptyList() : collection;
  }

  public static @NotNull <T, V> List<V> map(@NotNull Iterable<? extends T> iterable, @NotNull com.intellij.util.Function<? super T, ? extends V> mapping) {
    List<V> result = new ArrayList<>();
    for (T t : iterable) result.add(mapping.fun(t));
    return result;
  }

  public static @NotNull <T> ImmutableList<T> immutableList(T @NotNull ... elements) {
    return ImmutableList.copyOf(java.util.Arrays.asList(elements));
  }

  /** An unmodifiable copy of the list. */
  public static @NotNull <T> ImmutableList<T> immutableList(@NotNull List<? extends T> list) {
    return ImmutableList.copyOf(list);
  }

  public static @NotNull <K, V> java.util.LinkedHashMap<K, V> newLinkedHashMap() {
    return new java.util.LinkedHashMap<>();
  }

  @SafeVarargs
  public static @NotNull <K, V> java.util.LinkedHashMap<K, V> newLinkedHashMap(com.intellij.openapi.util.Pair<? extends K, ? extends V>... entries) {
    java.util.LinkedHashMap<K, V> map = new java.util.LinkedHashMap<>();
    for (com.intellij.openapi.util.Pair<? extends K, ? extends V> entry : entries) map.put(entry.first, entry.second);
    return map;
  }

  public static <T> void addAll(@NotNull Collection<? super T> collection, @NotNull Iterable<? extends T> elements) {
    for (T t : elements) collection.add(t);
  }

  public static @NotNull <T> List<T> emptyList() {
    return java.util.Collections.emptyList();
  }

  @SafeVarargs
  public static @NotNull <T> List<T> list(T @NotNull ... items) {
    return java.util.Arrays.asList(items);
  }

  @SafeVarargs
  public static @NotNull <T> java.util.LinkedHashSet<T> newLinkedHashSet(T @NotNull ... elements) {
    return new java.util.LinkedHashSet<>(java.util.Arrays.asList(elements));
  }

  public static @NotNull <T> java.util.LinkedHashSet<T> newLinkedHashSet(@NotNull Iterable<? extends T> elements) {
    java.util.LinkedHashSet<T> result = new java.util.LinkedHashSet<>();
    for (T element : elements) result.add(element);
    return result;
  }

  public static @NotNull <T> java.util.HashSet<T> newHashSet(int initialCapacity) {
    return new java.util.HashSet<>(initialCapacity);
  }

  public static @NotNull <K, V> java.util.HashMap<K, V> newHashMap(@NotNull java.util.Map<? extends K, ? extends V> map) {
    return new java.util.HashMap<>(map);
  }

  /** The elements of {@code first} that {@code second} holds too, in {@code first}'s order. */
  public static @NotNull <T> java.util.Collection<T> intersection(@NotNull java.util.Collection<? extends T> first,
                                                                 @NotNull java.util.Collection<? extends T> second) {
    List<T> result = new java.util.ArrayList<>();
    for (T t : first) {
      if (second.contains(t)) result.add(t);
    }
    return result;
  }

  /**
   * Unlike the host, this stub does not check that both lists have the same size. A shorter values
   * list throws IndexOutOfBoundsException, and any extra values are ignored.
   */
  public static @NotNull <K, V> java.util.HashMap<K, V> newHashMap(@NotNull List<? extends K> keys, @NotNull List<? extends V> values) {
    java.util.HashMap<K, V> map = new java.util.HashMap<>();
    for (int i = 0; i < keys.size(); i++) map.put(keys.get(i), values.get(i));
    return map;
  }

  public static @NotNull <T> Set<T> newConcurrentSet() {
    return java.util.concurrent.ConcurrentHashMap.newKeySet();
  }

  public static @NotNull <T> List<T> reverse(@NotNull List<? extends T> list) {
    List<T> result = new ArrayList<>(list);
    java.util.Collections.reverse(result);
    return result;
  }

  /**
   * Unlike the host, whose result is a live view that walks the list from its end, this stub
   * returns a reversed copy taken at the call. Later changes to the list are not seen.
   */
  public static @NotNull <T> Iterable<T> iterateBackward(@NotNull List<? extends T> list) {
    return reverse(list);
  }

  public static <K, V> void putIfNotNull(K key, @org.jetbrains.annotations.Nullable V value, @NotNull java.util.Map<? super K, ? super V> result) {
    if (value != null) result.put(key, value);
  }

  public static @NotNull <T> List<T> filterIsInstance(@NotNull Collection<?> collection, @NotNull Class<? extends T> aClass) {
    List<T> result = new java.util.ArrayList<>();
    for (Object o : collection) {
      if (aClass.isInstance(o)) result.add(aClass.cast(o));
    }
    return result;
  }

  public static <T> T getOrElse(@NotNull List<? extends T> elements, int i, T defaultValue) {
    return i >= 0 && i < elements.size() ? elements.get(i) : defaultValue;
  }

  @SafeVarargs
  public static @NotNull <T> List<T> concat(@NotNull List<? extends T> @NotNull ... lists) {
    List<T> result = new java.util.ArrayList<>();
    for (List<? extends T> list : lists) result.addAll(list);
    return result;
  }

  /** The single element of the collection, or null when it has none or several. */
  public static <T> @org.jetbrains.annotations.Nullable T getOnlyItem(@org.jetbrains.annotations.Nullable Collection<? extends T> items) {
    return items == null || items.size() != 1 ? null : items.iterator().next();
  }

  public static <T> boolean exists(T @NotNull [] array, @NotNull com.intellij.openapi.util.Condition<? super T> condition) {
    for (T t : array) {
      if (condition.value(t)) return true;
    }
    return false;
  }

  public static @NotNull <T> List<T> filterIsInstance(Object @NotNull [] array, @NotNull Class<? extends T> aClass) {
    return filterIsInstance(java.util.Arrays.asList(array), aClass);
  }

  public static <T> boolean or(T @NotNull [] array, @NotNull com.intellij.openapi.util.Condition<? super T> condition) {
    return or(java.util.Arrays.asList(array), condition);
  }

  public static <T> boolean or(@NotNull Iterable<? extends T> iterable, @NotNull com.intellij.openapi.util.Condition<? super T> condition) {
    for (T t : iterable) {
      if (condition.value(t)) return true;
    }
    return false;
  }

  /** A map whose values are held weakly: an entry goes once nothing else holds its value. */
  public static @NotNull <K, V> java.util.Map<K, V> createWeakValueMap() {
    return new WeakValueMap<>();
  }

  private static final class WeakValueMap<K, V> extends java.util.AbstractMap<K, V> {
    private final java.util.Map<K, java.lang.ref.WeakReference<V>> myMap = new java.util.concurrent.ConcurrentHashMap<>();

    @Override
    public V get(Object key) {
      java.lang.ref.WeakReference<V> ref = myMap.get(key);
      return ref == null ? null : ref.get();
    }

    @Override
    public V put(K key, V value) {
      java.lang.ref.WeakReference<V> old = myMap.put(key, new java.lang.ref.WeakReference<>(value));
      return old == null ? null : old.get();
    }

    @Override
    public V remove(Object key) {
      java.lang.ref.WeakReference<V> old = myMap.remove(key);
      return old == null ? null : old.get();
    }

    /**
     * Each call builds a fresh copy of the entries whose values are still held. Iteration, size
     * and containsKey work on that copy, and removing through the returned set does not change the
     * map. The host's map gives a live view instead.
     */
    @Override
    public @NotNull java.util.Set<Entry<K, V>> entrySet() {
      java.util.Map<K, V> live = new java.util.HashMap<>();
      myMap.forEach((k, ref) -> {
        V v = ref.get();
        if (v != null) live.put(k, v);
      });
      return live.entrySet();
    }
  }

  /** The values by the key the convertor gives each. */
  public static @NotNull <K, V> java.util.Map<K, V> newMapFromValues(@NotNull java.util.Iterator<? extends V> values, @NotNull Convertor<? super V, ? extends K> keyConvertor) {
    java.util.Map<K, V> result = new java.util.HashMap<>();
    while (values.hasNext()) {
      V value = values.next();
      result.put(keyConvertor.convert(value), value);
    }
    return result;
  }

  /** The pairs the mapper gives each element, as a map; elements mapped to null are skipped. */
  public static @NotNull <T, K, V> java.util.Map<K, V> map2MapNotNull(T @NotNull [] array,
                                                                     @NotNull java.util.function.Function<? super T, ? extends com.intellij.openapi.util.Pair<? extends K, ? extends V>> mapper) {
    java.util.Map<K, V> result = new java.util.HashMap<>();
    for (T t : array) {
      com.intellij.openapi.util.Pair<? extends K, ? extends V> pair = mapper.apply(t);
      if (pair != null) result.put(pair.first, pair.second);
    }
    return result;
  }

  public static @NotNull <T, K, V> java.util.Map<K, V> map2Map(@NotNull Collection<? extends T> collection,
                                                              @NotNull java.util.function.Function<? super T, ? extends com.intellij.openapi.util.Pair<? extends K, ? extends V>> mapper) {
    java.util.Map<K, V> result = new java.util.HashMap<>();
    for (T t : collection) {
      com.intellij.openapi.util.Pair<? extends K, ? extends V> pair = mapper.apply(t);
      result.put(pair.first, pair.second);
    }
    return result;
  }

  /** The last element that satisfies the condition, or null. */
  public static <T> @org.jetbrains.annotations.Nullable T findLast(@NotNull List<? extends T> list, @NotNull com.intellij.openapi.util.Condition<? super T> condition) {
    for (int i = list.size() - 1; i >= 0; i--) {
      T t = list.get(i);
      if (condition.value(t)) return t;
    }
    return null;
  }

  /** Whether every element satisfies the condition. */
  public static <T> boolean and(@NotNull Iterable<? extends T> iterable, @NotNull com.intellij.openapi.util.Condition<? super T> condition) {
    for (T t : iterable) {
      if (!condition.value(t)) return false;
    }
    return true;
  }

  /** Whether every element satisfies the condition. */
  public static <T> boolean and(T @NotNull [] array, @NotNull com.intellij.openapi.util.Condition<? super T> condition) {
    return and(Arrays.asList(array), condition);
  }

  /** A concurrent map meant to let values go under memory pressure; values are held strongly here. */
  public static @NotNull <K, V> java.util.concurrent.ConcurrentMap<K, V> createConcurrentSoftMap() {
    return new java.util.concurrent.ConcurrentHashMap<>();
  }

  /** A concurrent map meant to let keys go once unused; keys are held strongly here. */
  public static @NotNull <K, V> java.util.concurrent.ConcurrentMap<K, V> createConcurrentWeakMap() {
    return new java.util.concurrent.ConcurrentHashMap<>();
  }

  /** A concurrent map meant to let keys and values go once unused; both are held strongly here. */
  public static @NotNull <K, V> java.util.concurrent.ConcurrentMap<K, V> createConcurrentWeakKeySoftValueMap() {
    return new java.util.concurrent.ConcurrentHashMap<>();
  }

  /** The first element that is an instance of the class, or null. */
  public static <T, U extends T> U findInstance(@NotNull Iterable<? extends T> iterable, @NotNull Class<? extends U> aClass) {
    for (T t : iterable) {
      if (aClass.isInstance(t)) return aClass.cast(t);
    }
    return null;
  }

  /** A concurrent map meant to let values go once unused; values are held strongly here. */
  public static @NotNull <K, V> java.util.concurrent.ConcurrentMap<K, V> createConcurrentWeakValueMap() {
    return new java.util.concurrent.ConcurrentHashMap<>();
  }

  public static <T> @NotNull java.util.concurrent.CopyOnWriteArrayList<T> createEmptyCOWList() {
    return new java.util.concurrent.CopyOnWriteArrayList<>();
  }

  /** A list safe to change while it is being iterated. */
  public static <T> @NotNull java.util.List<T> createLockFreeCopyOnWriteList() {
    return new java.util.concurrent.CopyOnWriteArrayList<>();
  }

  /** A multimap whose keys iterate in their natural order. */
  public static class KeyOrderedMultiMap<K extends Comparable<? super K>, V> extends MultiMap<K, V> {
    public KeyOrderedMultiMap() {
      super(new java.util.TreeMap<>());
    }
  }

  /** Hands the items to the processor in order until it answers false; whether all were processed. */
  public static <T> boolean process(@NotNull Iterable<? extends T> iterable, @NotNull com.intellij.util.Processor<? super T> processor) {
    for (T item : iterable) {
      if (!processor.process(item)) return false;
    }
    return true;
  }
}

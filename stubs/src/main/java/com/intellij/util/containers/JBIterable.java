// Stand-in for the host: a lazily chained iterable.
package com.intellij.util.containers;

import com.intellij.openapi.util.Condition;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Unlike the host's JBIterable, whose filter, transform, filterMap, flatten, skip, skipWhile and
 * append give lazy views that are read again on each walk, this stub copies into a new list when
 * they are called: conditions and functions run at once, and later changes to the source are not
 * seen.
 */
public class JBIterable<E> implements Iterable<E> {
  private final Iterable<? extends E> myItems;

  protected JBIterable(@NotNull Iterable<? extends E> items) {
    myItems = items;
  }

  public static <E> @NotNull JBIterable<E> from(@Nullable Iterable<? extends E> items) {
    return new JBIterable<>(items == null ? Collections.emptyList() : items);
  }

  public static <E> @NotNull JBIterable<E> empty() {
    return new JBIterable<>(Collections.emptyList());
  }

  public @NotNull JBIterable<E> filter(@NotNull Condition<? super E> condition) {
    List<E> result = new ArrayList<>();
    for (E e : myItems) {
      if (condition.value(e)) result.add(e);
    }
    return new JBIterable<>(result);
  }

  public boolean isEmpty() {
    return !myItems.iterator().hasNext();
  }

  /** The elements without repeats, in first-seen order. */
  public @NotNull JBIterable<E> unique() {
    return from(new java.util.ArrayList<>(new java.util.LinkedHashSet<>(toList())));
  }

  /** The elements in the comparator's order. */
  public @NotNull JBIterable<E> sorted(@NotNull java.util.Comparator<? super E> comparator) {
    List<E> result = toList();
    result.sort(comparator);
    return new JBIterable<>(result);
  }

  public @NotNull List<E> toList() {
    List<E> result = new ArrayList<>();
    for (E e : myItems) result.add(e);
    return result;
  }

  public @NotNull Set<E> toSet() {
    Set<E> result = new LinkedHashSet<>();
    for (E e : myItems) result.add(e);
    return result;
  }

  @Override
  @SuppressWarnings("unchecked")
  public @NotNull Iterator<E> iterator() {
    return (Iterator<E>)myItems.iterator();
  }

  public <T> @NotNull JBIterable<T> filter(@NotNull Class<T> type) {
    List<T> result = new ArrayList<>();
    for (E e : myItems) {
      if (type.isInstance(e)) result.add(type.cast(e));
    }
    return new JBIterable<>(result);
  }

  public @Nullable E first() {
    Iterator<? extends E> it = myItems.iterator();
    return it.hasNext() ? it.next() : null;
  }

  @SafeVarargs
  public static <E> @NotNull JBIterable<E> of(E @NotNull ... items) {
    return new JBIterable<>(java.util.Arrays.asList(items));
  }

  public <T> @NotNull JBIterable<T> transform(@NotNull com.intellij.util.Function<? super E, ? extends T> function) {
    List<T> result = new ArrayList<>();
    for (E e : myItems) result.add(function.fun(e));
    return new JBIterable<>(result);
  }

  public @NotNull JBIterable<E> sort(@NotNull java.util.Comparator<? super E> comparator) {
    List<E> result = toList();
    result.sort(comparator);
    return new JBIterable<>(result);
  }

  public @NotNull JBIterable<E> append(E element) {
    List<E> result = toList();
    result.add(element);
    return new JBIterable<>(result);
  }

  public int size() {
    return toList().size();
  }

  public @NotNull JBIterable<E> append(@Nullable Iterable<? extends E> other) {
    List<E> result = toList();
    if (other != null) for (E e : other) result.add(e);
    return new JBIterable<>(result);
  }

  public @NotNull JBIterable<E> skipWhile(@NotNull Condition<? super E> condition) {
    List<E> result = new ArrayList<>();
    boolean skipping = true;
    for (E e : myItems) {
      if (skipping && condition.value(e)) continue;
      skipping = false;
      result.add(e);
    }
    return new JBIterable<>(result);
  }

  /** The only item, or null when there are none or several. */
  public @Nullable E single() {
    Iterator<? extends E> it = myItems.iterator();
    if (!it.hasNext()) return null;
    E e = it.next();
    return it.hasNext() ? null : e;
  }

  public @Nullable E find(@NotNull Condition<? super E> condition) {
    for (E e : myItems) {
      if (condition.value(e)) return e;
    }
    return null;
  }

  public boolean contains(@Nullable Object o) {
    for (E e : myItems) {
      if (java.util.Objects.equals(e, o)) return true;
    }
    return false;
  }

  public <T> @NotNull JBIterable<T> map(@NotNull com.intellij.util.Function<? super E, ? extends T> function) {
    return transform(function);
  }

  /** Feeds the items to the processor in order; false once it stops the walk. */
  public boolean processEach(@NotNull com.intellij.util.Processor<? super E> processor) {
    for (E e : myItems) {
      if (!processor.process(e)) return false;
    }
    return true;
  }

  /** The non-null results of the function, in order. */
  public <T> @NotNull JBIterable<T> filterMap(@NotNull com.intellij.util.Function<? super E, ? extends T> function) {
    List<T> result = new ArrayList<>();
    for (E e : myItems) {
      T t = function.fun(e);
      if (t != null) result.add(t);
    }
    return new JBIterable<>(result);
  }

  public <T> @NotNull JBIterable<T> flatten(@NotNull com.intellij.util.Function<? super E, ? extends Iterable<? extends T>> function) {
    List<T> result = new ArrayList<>();
    for (E e : myItems) {
      Iterable<? extends T> items = function.fun(e);
      if (items != null) for (T t : items) result.add(t);
    }
    return new JBIterable<>(result);
  }

  public @NotNull JBIterable<E> skip(int count) {
    List<E> result = toList();
    return new JBIterable<>(result.subList(Math.min(count, result.size()), result.size()));
  }

  public <C extends java.util.Collection<? super E>> @NotNull C addAllTo(@NotNull C collection) {
    for (E e : myItems) collection.add(e);
    return collection;
  }

  /** The first item and the items the function makes of each previous one, until it gives null. */
  public static <E> @NotNull JBIterable<E> generate(@Nullable E first, @NotNull com.intellij.util.Function<? super E, ? extends E> next) {
    List<E> result = new ArrayList<>();
    // The whole chain is built here until the function gives null, so an endless chain never
    // returns; the host builds it lazily, step by step, as it is walked.
    for (E e = first; e != null; e = next.fun(e)) result.add(e);
    return new JBIterable<>(result);
  }

  public @NotNull java.util.stream.Stream<E> toStream() {
    return toList().stream();
  }

  /** The items the function makes of this iterable's iterator. */
  @SuppressWarnings("unchecked")
  public <T> @NotNull JBIterable<T> intercept(@NotNull com.intellij.util.Function<? super Iterator<E>, ? extends Iterator<T>> function) {
    return new JBIterable<>(() -> (Iterator<T>)function.fun(iterator()));
  }

  /** The iterator's remaining items, read as the iterable is walked (once). */
  @SuppressWarnings("unchecked")
  public static <E> @NotNull JBIterable<E> once(@NotNull Iterator<? extends E> iterator) {
    // Since the other methods here copy when called, filter or transform on this result reads the
    // whole iterator at once.
    return new JBIterable<>(() -> (Iterator<E>)iterator);
  }
}

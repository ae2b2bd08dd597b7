// Stand-in for the host: the result of a search, processed one by one.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Function;
import java.util.function.Predicate;

public interface Query<T> {
  boolean forEach(@NotNull Processor<? super T> consumer);

  default @NotNull Collection<T> findAll() {
    Collection<T> result = new ArrayList<>();
    forEach(t -> {
      result.add(t);
      return true;
    });
    return result;
  }

  /** The first result, or null when there is none. */
  default @org.jetbrains.annotations.Nullable T findFirst() {
    Object[] first = new Object[1];
    forEach(t -> {
      first[0] = t;
      return false;
    });
    @SuppressWarnings("unchecked") T result = (T)first[0];
    return result;
  }

  /** Every result, in an array of the given one's type. */
  default T @NotNull [] toArray(T @NotNull [] a) {
    return findAll().toArray(a);
  }

  default @NotNull Query<T> filtering(@NotNull Predicate<? super T> predicate) {
    return consumer -> forEach(t -> !predicate.test(t) || consumer.process(t));
  }

  default <R> @NotNull Query<R> mapping(@NotNull Function<? super T, ? extends R> mapper) {
    return consumer -> forEach(t -> consumer.process(mapper.apply(t)));
  }

  default <R> @NotNull Query<R> transforming(@NotNull Function<? super T, ? extends Collection<? extends R>> transformation) {
    return consumer -> forEach(t -> {
      for (R r : transformation.apply(t)) {
        if (!consumer.process(r)) return false;
      }
      return true;
    });
  }
}

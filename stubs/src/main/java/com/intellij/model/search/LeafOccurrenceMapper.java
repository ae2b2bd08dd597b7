// Stand-in for the host: turns a word occurrence into results.
package com.intellij.model.search;

import com.intellij.model.Pointer;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Collections;

@FunctionalInterface
public interface LeafOccurrenceMapper<T> {
  @NotNull Collection<? extends T> mapOccurrence(@NotNull LeafOccurrence occurrence);

  static <S, T> @NotNull LeafOccurrenceMapper<T> withPointer(@NotNull Pointer<? extends S> pointer,
                                                             @NotNull Parameterized<? super S, ? extends T> parameterized) {
    return occurrence -> {
      S value = pointer.dereference();
      return value == null ? Collections.emptyList() : parameterized.mapOccurrence(value, occurrence);
    };
  }

  @FunctionalInterface
  interface Parameterized<S, T> {
    @NotNull Collection<? extends T> mapOccurrence(@NotNull S parameter, @NotNull LeafOccurrence occurrence);
  }
}

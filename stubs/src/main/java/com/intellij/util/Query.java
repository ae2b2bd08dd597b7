// Stand-in for the host: the result of a search, processed one by one.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;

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
}

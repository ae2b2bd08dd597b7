// Stand-in for the host: references to several model objects, resolved one at a time.
package com.intellij.database.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MultiRef<E> {
  @NotNull It<E> iterate();

  interface It<E> {
    boolean hasNext();

    void next();

    @Nullable E resolve();

    default void remove() {
      throw new UnsupportedOperationException();
    }
  }

  /** The names the reference holds. */
  default @NotNull Iterable<String> names() {
    return java.util.Collections.emptyList();
  }
}

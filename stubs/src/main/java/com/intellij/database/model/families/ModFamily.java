// Stand-in for the host: the children of one kind of a modifiable model object.
package com.intellij.database.model.families;

import com.intellij.database.model.basic.BasicModElement;


// Iterable comes first so that walks over a family's children see them as modifiable elements
public interface ModFamily<E extends BasicModElement> extends Iterable<E>, Family<E> {
  default @org.jetbrains.annotations.NotNull com.intellij.util.containers.JBIterable<E> jbi() {
    return com.intellij.util.containers.JBIterable.from(this);
  }

  default @org.jetbrains.annotations.NotNull java.util.stream.Stream<E> stream() {
    return java.util.stream.StreamSupport.stream(spliterator(), false);
  }

  default boolean isEmpty() {
    return !iterator().hasNext();
  }

  /** Marks every child as pending, to be removed unless found again. */
  default void markChildrenAsSyncPending() {
  }

  default void removeSyncPendingChildren() {
  }

  default void sort() {
  }
}

// Stand-in for the host: a list that cannot be changed.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.AbstractList;
import java.util.List;

public abstract class ImmutableList<E> extends AbstractList<E> {
  static <E> @NotNull ImmutableList<E> copyOf(@NotNull List<? extends E> list) {
    Object[] elements = list.toArray();
    return new ImmutableList<E>() {
      @Override
      @SuppressWarnings("unchecked")
      public E get(int index) {
        return (E)elements[index];
      }

      @Override
      public int size() {
        return elements.length;
      }
    };
  }
}

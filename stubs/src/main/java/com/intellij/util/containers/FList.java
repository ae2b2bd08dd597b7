// Stand-in for the host: an immutable singly linked list; prepend makes a new head.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.AbstractList;

public final class FList<E> extends AbstractList<E> {
  private static final FList<?> EMPTY = new FList<>(null, null, 0);
  private final E myHead;
  private final FList<E> myTail;
  private final int mySize;

  private FList(E head, FList<E> tail, int size) {
    myHead = head;
    myTail = tail;
    mySize = size;
  }

  @SuppressWarnings("unchecked")
  public static <E> FList<E> emptyList() {
    return (FList<E>)EMPTY;
  }

  public @NotNull FList<E> prepend(E elem) {
    return new FList<>(elem, this, mySize + 1);
  }

  @Override
  public E get(int index) {
    if (index < 0 || index >= mySize) throw new IndexOutOfBoundsException("index = " + index + ", size = " + mySize);
    FList<E> current = this;
    for (int i = 0; i < index; i++) current = current.myTail;
    return current.myHead;
  }

  @Override
  public int size() {
    return mySize;
  }
}

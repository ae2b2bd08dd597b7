// Stand-in for the host: a list that keeps each element once, in the order it was first added.
package com.intellij.util.containers;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OrderedSet<T> extends AbstractList<T> {
  private final List<T> myList = new ArrayList<>();
  private final Set<T> mySet = new HashSet<>();

  /** Adds the element unless it is already held. */
  @Override
  public boolean add(T element) {
    if (!mySet.add(element)) return false;
    return myList.add(element);
  }

  @Override
  public T get(int index) {
    return myList.get(index);
  }

  @Override
  public int size() {
    return myList.size();
  }
}

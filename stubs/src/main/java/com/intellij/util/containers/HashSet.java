// Stand-in for the host: the host's own hash set (a plain hash set).
package com.intellij.util.containers;

import java.util.Collection;

public class HashSet<E> extends java.util.HashSet<E> {
  public HashSet() {
  }

  public HashSet(int initialCapacity) {
    super(initialCapacity);
  }

  public HashSet(Collection<? extends E> collection) {
    super(collection);
  }
}

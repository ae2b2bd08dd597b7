// Stand-in for the host: a list used as a stack.
package com.intellij.util.containers;

import java.util.ArrayList;

public class Stack<T> extends ArrayList<T> {
  public Stack() {
  }

  /** A stack holding these elements, the last on top. */
  @SafeVarargs
  public Stack(T... initial) {
    addAll(java.util.Arrays.asList(initial));
  }

  public void push(T t) {
    add(t);
  }

  public T pop() {
    return remove(size() - 1);
  }

  public T peek() {
    return get(size() - 1);
  }

  public boolean empty() {
    return isEmpty();
  }
}

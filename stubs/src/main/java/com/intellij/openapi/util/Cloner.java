// Stand-in for the host: copies the items of a list editor.
package com.intellij.openapi.util;

public interface Cloner<T> {
  T cloneOf(T item);

  T copyOf(T item);
}

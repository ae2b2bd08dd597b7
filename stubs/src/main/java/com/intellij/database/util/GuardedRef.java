// Stand-in for the host: a reference to a shared resource, released on close.
package com.intellij.database.util;


public interface GuardedRef<T> extends AutoCloseable {
  T get();

  @Override
  void close();
}

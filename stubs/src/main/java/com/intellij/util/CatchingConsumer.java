// Stand-in for the host: a consumer of a result that is told of a failure instead when the work fails.
package com.intellij.util;

public interface CatchingConsumer<T, E extends Exception> extends Consumer<T> {
  void consume(E e);
}

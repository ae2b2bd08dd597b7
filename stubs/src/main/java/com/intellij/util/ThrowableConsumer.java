// Stand-in for the host: a consumer that may throw.
package com.intellij.util;

@FunctionalInterface
public interface ThrowableConsumer<T, E extends Throwable> {
  void consume(T t) throws E;
}

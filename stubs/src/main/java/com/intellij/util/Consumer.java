// Stand-in for the host: takes a value (also usable where a java.util.function.Consumer is asked for).
package com.intellij.util;

@FunctionalInterface
public interface Consumer<T> extends java.util.function.Consumer<T> {
  void consume(T t);

  @Override
  default void accept(T t) {
    consume(t);
  }
}

// Stand-in for the host: receives two values.
package com.intellij.util;

public interface PairConsumer<S, T> {
  void consume(S s, T t);
}

// Stand-in for the host: takes two values and may throw.
package com.intellij.util;

@FunctionalInterface
public interface ThrowablePairConsumer<A, B, T extends Throwable> {
  void consume(A a, B b) throws T;
}

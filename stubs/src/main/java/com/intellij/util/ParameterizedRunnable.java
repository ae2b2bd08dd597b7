// Stand-in for the host: a runnable that takes a value.
package com.intellij.util;

@FunctionalInterface
public interface ParameterizedRunnable<T> {
  void run(T parameter);
}

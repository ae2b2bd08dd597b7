// Stand-in for the host: a callback that processes pairs; false stops the walk.
package com.intellij.util;

@FunctionalInterface
public interface PairProcessor<S, T> {
  boolean process(S s, T t);
}

// Stand-in for the host: a callback that processes items one by one; false stops the walk.
package com.intellij.util;

@FunctionalInterface
public interface Processor<T> {
  boolean process(T t);
}

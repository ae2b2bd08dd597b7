// Stand-in for the host: supplies a value.
package com.intellij.openapi.util;

@FunctionalInterface
public interface Getter<T> {
  T get();
}

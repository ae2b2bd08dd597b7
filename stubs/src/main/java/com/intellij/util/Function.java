// Stand-in for the host: a one-argument function.
package com.intellij.util;

@FunctionalInterface
public interface Function<Param, Result> {
  Result fun(Param param);

  /** A function from a type to the same type. */
  @FunctionalInterface
  interface Mono<T> extends Function<T, T> {
  }
}

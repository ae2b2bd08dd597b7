// Stand-in for the host: common functions.
package com.intellij.util;

import com.intellij.openapi.util.Pair;

public final class Functions {
  private Functions() {
  }

  /** The function that returns its argument. */
  public static <A> Function.Mono<A> id() {
    return a -> a;
  }

  public static <A> Function<Pair<A, ?>, A> pairFirst() {
    return p -> p == null ? null : p.first;
  }
}

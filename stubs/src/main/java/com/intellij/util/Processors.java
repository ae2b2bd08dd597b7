// Stand-in for the host: ready-made processors.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public final class Processors {
  private Processors() {
  }

  /** Adds every element to the collection and goes on. */
  public static @NotNull <T> Processor<T> cancelableCollectProcessor(@NotNull Collection<? super T> collection) {
    return t -> {
      collection.add(t);
      return true;
    };
  }
}

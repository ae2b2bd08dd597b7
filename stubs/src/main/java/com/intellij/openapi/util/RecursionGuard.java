// Stand-in for the host: runs a computation unless the same key is already being computed on this thread by this guard.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashSet;
import java.util.Set;

public final class RecursionGuard<Key> {
  private final ThreadLocal<Set<Key>> myInProgress = ThreadLocal.withInitial(HashSet::new);

  RecursionGuard() {
  }

  /** Null when the key is already being computed (a recursive call). */
  public <T, E extends Throwable> @Nullable T computePreventingRecursion(@NotNull Key key, boolean memoize,
                                                                         @NotNull ThrowableComputable<T, E> computation) throws E {
    Set<Key> inProgress = myInProgress.get();
    if (!inProgress.add(key)) return null;
    try {
      return computation.compute();
    }
    finally {
      inProgress.remove(key);
    }
  }

  public <T> @Nullable T doPreventingRecursion(@NotNull Key key, boolean memoize, @NotNull Computable<T> computation) {
    return computePreventingRecursion(key, memoize, computation::compute);
  }
}

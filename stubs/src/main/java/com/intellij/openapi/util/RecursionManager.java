// Stand-in for the host: runs a computation unless the same key is already being computed on this thread.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashSet;
import java.util.Set;

public final class RecursionManager {
  private static final ThreadLocal<Set<Object>> ourInProgress = ThreadLocal.withInitial(HashSet::new);

  private RecursionManager() {
  }

  /** A stamp of this thread's prevented recursions so far. */
  public static @NotNull RecursionGuard.StackStamp markStack() {
    int count = RecursionGuard.ourPreventions.get()[0];
    return () -> RecursionGuard.ourPreventions.get()[0] == count;
  }

  /** A guard of its own, whose keys never meet those of another guard. */
  public static <Key> @NotNull RecursionGuard<Key> createGuard(@NotNull String id) {
    return new RecursionGuard<>();
  }

  /** Null when the key is already being computed (a recursive call). */
  public static <T> @Nullable T doPreventingRecursion(@NotNull Object key, boolean memoize, @NotNull Computable<T> computation) {
    Set<Object> inProgress = ourInProgress.get();
    if (!inProgress.add(key)) return null;
    try {
      return computation.compute();
    }
    finally {
      inProgress.remove(key);
    }
  }
}

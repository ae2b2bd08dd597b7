// Stand-in for the host: runs a computation unless the same key is already being computed on this thread by this guard.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashSet;
import java.util.Set;

public final class RecursionGuard<Key> {
  private final ThreadLocal<Set<Key>> myInProgress = ThreadLocal.withInitial(HashSet::new);

  /** Counts, per thread, the computations a guard refused as recursive. */
  static final ThreadLocal<int[]> ourPreventions = ThreadLocal.withInitial(() -> new int[1]);

  RecursionGuard() {
  }

  /** Taken before a computation: tells afterwards whether its result may be cached. */
  public interface StackStamp {
    /** False when a recursion was prevented (or caching prohibited) on this thread since the stamp. */
    boolean mayCacheNow();
  }

  /** Results computed from here on, inside the computation of {@code since}, are not to be cached. */
  public void prohibitResultCaching(@NotNull Object since) {
    ourPreventions.get()[0]++;
  }

  /** Null when the key is already being computed (a recursive call). */
  public <T, E extends Throwable> @Nullable T computePreventingRecursion(@NotNull Key key, boolean memoize,
                                                                         @NotNull ThrowableComputable<T, E> computation) throws E {
    Set<Key> inProgress = myInProgress.get();
    if (!inProgress.add(key)) {
      ourPreventions.get()[0]++;
      return null;
    }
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

/*
 * Caches computed values together with the share of a complexity budget they used up, so that a
 * cached result is reused only when the budget left now could have paid for it again. The instance
 * method checks the cache and reuses a fitting hit. Otherwise it computes the value under a
 * recursion guard and caches it only when the stack stamp allows it. The static variant does the
 * same through an outside caching evaluator. Both charge the tracker with the reused cost, so
 * later work sees the budget drop as if the value had been computed.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.RecursionGuard;
import com.intellij.openapi.util.RecursionManager;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSComplexityAwareRecursionGuard<K> {

  @NotNull
  private final RecursionGuard<K> myDelegate;

  public JSComplexityAwareRecursionGuard(@NotNull @NonNls String id) {
    myDelegate = RecursionManager.createGuard(id);
  }

  @Nullable
  public <V> V getCachedValue(@NotNull K place,
                              @NotNull JSEvaluatorComplexityTracker complexityTracker,
                              @NotNull Supplier<@Nullable JSComplexityAwareCachedValue<V>> getValueFromCache,
                              @NotNull Consumer<@NotNull JSComplexityAwareCachedValue<V>> cacheNewValue,
                              @NotNull Function<K, V> provider) {
    final int initialComplexityLeft = complexityTracker.getComplexityLeft();

    JSComplexityAwareCachedValue<V> valueFromCache = getValueFromCache.get();
    // A hit counts only if its recorded cost fits the budget left now. For example, a cost of 7
    // with 5 left falls through to recomputing under the smaller budget.
    if (valueFromCache != null && valueFromCache.myComplexityUsed <= initialComplexityLeft) {
      complexityTracker.useComplexity(valueFromCache.myComplexityUsed);
      return valueFromCache.myValue;
    }

    // The stamp is taken before computing, so that mayCacheNow can tell whether recursion was
    // blocked somewhere during this computation.
    final RecursionGuard.StackStamp stamp = RecursionManager.markStack();

    // Null comes back both when the provider returns null and when the guard blocks a nested call
    // for the same place; neither case is cached.
    V value = doPreventingRecursion(place, true, () -> provider.apply(place));
    if (value == null) {
      return null;
    }
    if (stamp.mayCacheNow()) {
      // The stored cost is the budget used by the provider. For example, 20 left before and 12
      // after records 8.
      cacheNewValue.accept(new JSComplexityAwareCachedValue<>(initialComplexityLeft - complexityTracker.getComplexityLeft(), value));
    }
    return value;
  }

  @Nullable
  public static <V> V getCachedValue(@NotNull JSEvaluatorComplexityTracker complexityTracker,
                                     @NotNull Supplier<? extends V> calculate,
                                     @NotNull CachingEvaluator calculateWithCaching) {
    final int initialComplexityLeft = complexityTracker.getComplexityLeft();
    //provide complexity aware wrapper for value cache
    Supplier<JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<V>> resolverWithComplexityCheck = () -> {
      V value = calculate.get();
      return new JSComplexityAwareCachedValue<>(initialComplexityLeft - complexityTracker.getComplexityLeft(), value);
    };
    JSComplexityAwareCachedValue<V> resultWithComplexity = calculateWithCaching.calculateWithCaching(resolverWithComplexityCheck);
    if (resultWithComplexity == null) {
      return null;
    }


    // An unchanged budget means the evaluator returned a cached wrapper without running calculate.
    // Its cost is charged if it fits; otherwise the value is recomputed directly, bypassing the
    // cache.
    if (complexityTracker.getComplexityLeft() == initialComplexityLeft) {
      if (initialComplexityLeft >= resultWithComplexity.myComplexityUsed) {
        //if we managed to complete the calculation using the value from the cache known to be computed with enough complexity left, let's use it
        complexityTracker.useComplexity(resultWithComplexity.myComplexityUsed);
        return resultWithComplexity.getValue();
      }
      else {
        return calculate.get();
      }
    }

    return resultWithComplexity.getValue();
  }


  @Nullable
  public <V> V doPreventingRecursion(@NotNull K place, boolean memoize, @NotNull final Computable<? extends V> computation) {
    return myDelegate.doPreventingRecursion(place, memoize, computation);
  }

  public static final class JSComplexityAwareCachedValue<K> {

    private final int myComplexityUsed;

    private final K myValue;

    private JSComplexityAwareCachedValue(int complexityUsed,
                                         @NotNull K value) {
      // A negative cost would mean the tracker gained budget during the computation, so it is
      // rejected.
      if (complexityUsed < 0) throw new IllegalArgumentException("complexityUsed = " + complexityUsed);
      myComplexityUsed = complexityUsed;
      myValue = value;
    }

    public @NotNull K getValue() {
      return myValue;
    }
  }

  /**
   * An implementation returns the supplier's result, an earlier cached one, or null.
   */
  interface CachingEvaluator {
    <T> T calculateWithCaching(Supplier<T> calculate);
  }
}

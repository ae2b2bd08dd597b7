/*
 * Wraps a platform recursion guard so that cached evaluation results are reused only while the
 * current thread's complexity tracker still has room for the depth they consumed. getCachedValue
 * reads the cache first. On a miss or a refused depth, it runs the provider under the delegate
 * guard inside the tracker's runTask, and stores the result only if the stack stamp allows
 * caching. The depth stored in each JSComplexityAwareCachedValue is what tryUseDepth charges again
 * on reuse.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.resolve.complexity.JSNamedEvaluationTask;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.RecursionGuard;
import com.intellij.openapi.util.RecursionManager;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSComplexityAwareRecursionGuard<K> {

  private final @NotNull RecursionGuard<K> myDelegate;

  public JSComplexityAwareRecursionGuard(@NonNls @NotNull String id) {
    myDelegate = RecursionManager.createGuard(id);
  }

  public @Nullable <V> V getCachedValue(
    @NotNull K place,
    @NotNull Supplier<@Nullable JSComplexityAwareCachedValue<V>> getValueFromCache,
    @NotNull Consumer<? super @NotNull JSComplexityAwareCachedValue<V>> cacheNewValue,
    @NotNull Function<? super K, ? extends V> provider) {
    JSComplexityAwareCachedValue<V> valueFromCache = getValueFromCache.get();
    JSEvaluatorComplexityTracker complexityTracker = JSEvaluatorComplexityTracker.getDefaultInstance();
    // A hit counts only if the budget still covers its recorded depth: with current depth 8 and
    // allowed depth 10, a value that cost 3 is refused (8+3 > 10) and recomputed.
    if (valueFromCache != null && complexityTracker.tryUseDepth(valueFromCache.myDepthUsed)) {
      JSEvaluationLogger.getInstance().cachedValueUsed(valueFromCache.myDepthUsed, place, valueFromCache.getValue());
      return valueFromCache.myValue;
    }
    // The stamp is taken before computing so that mayCacheNow can reject results produced while
    // some recursion was prevented or caching was prohibited.
    RecursionGuard.StackStamp stamp = RecursionManager.markStack();
    JSComplexityAwareCachedValue<V> value =
      complexityTracker.runTask(JSEvaluatorTaskComplexityPolicy.WHEN_FORCED, new JSNamedEvaluationTask<>() {
        @Override
        public V get() {
          return doPreventingRecursion(place, true, () -> provider.apply(place));
        }

        @Override
        public String toString() {
          return "Get cached value for " + JSEvaluationLogger.toPresentable(place);
        }
      });
    // Null here means runTask refused the task for lack of depth budget; a null provider result
    // arrives wrapped instead.
    if (value == null) {
      return null;
    }
    if (stamp.mayCacheNow()) {
      cacheNewValue.accept(value);
    }
    return value.getValue();
  }

  public @Nullable <V> V doPreventingRecursion(@NotNull K place,
                                               boolean memoize,
                                               @NotNull Computable<? extends V> computation) {
    return myDelegate.doPreventingRecursion(place, memoize, computation);
  }

  /**
   * The recorded depth is non-negative, matching the check in tryUseDepth.
   */
  public static final class JSComplexityAwareCachedValue<K> {
    private final int myDepthUsed;
    private final K myValue;

    public JSComplexityAwareCachedValue(int depthUsed, @Nullable K value) {
      if (depthUsed < 0) {
        throw new IllegalArgumentException("depthUsed = " + depthUsed);
      }
      myDepthUsed = depthUsed;
      myValue = value;
    }

    public @Nullable K getValue() {
      return myValue;
    }

    public int getDepthUsed() {
      return myDepthUsed;
    }
  }
}

/*
 * Keeps a per-thread depth budget for JavaScript evaluation, capped by the registry value
 * "js.max.evaluation.depth". runTask charges a task's own depth of 0, 1 or 2 by policy, runs the
 * task, and returns how deep its branch reached, then restores the current depth. tryUseDepth
 * charges the depth of a reused cached value without running anything. When the budget would be
 * exceeded, the task is skipped and caching is prohibited for the outermost depth-consuming task
 * through a shared recursion guard. For TypeScript outside the approximate built-in context, a
 * throttled warning is also logged.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.evaluation.JSApproximateBuiltInTypeEngineContext;
import com.intellij.lang.javascript.evaluation.JSTypeEngineContextKt;
import com.intellij.lang.javascript.evaluation.JSTypeEvaluationLocationProvider;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.RecursionGuard;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.psi.PsiElement;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

/**
 * A structure that tracks the depth budget used by a particular branch of evaluation.
 */
public final class JSEvaluatorComplexityTracker {

  /**
   * The counters are plain mutable fields, so each thread gets its own tracker through
   * getDefaultInstance.
   */
  private static final ThreadLocal<JSEvaluatorComplexityTracker> ourComplexityTracker =
    ThreadLocal.withInitial(JSEvaluatorComplexityTracker::new);

  private static final AtomicInteger ourLogMessageCounter = new AtomicInteger();

  private static int getAllowedDepth() {
    return Registry.intValue("js.max.evaluation.depth");
  }

  private static final RecursionGuard<Object> ourRecursionGuard = RecursionManager.createGuard("js.evaluator.depth.tracker");

  /**
   * A branch-specific value representing the depth currently in use.
   * <ol>
   *   <li>If a new level of nesting is tracked, then <code>myCurrentDepth</code> grows by the task's own depth.</li>
   *   <li>Invariant: <code>myCurrentDepth <= {@link #getAllowedDepth()}</code>.</li>
   * </ol>
   */
  private int myCurrentDepth;

  /**
   * Maximum during the current branch of execution. The difference between the current descent and this value is not descriptive
   * of the remaining allowed depth available, as some depth could be consumed by parallel nested branches.
   */
  private int myMaxBranchDepth;

  /**
   * Key of the outermost depth-consuming runTask on this thread; only the runTask that set it
   * clears it.
   */
  private Object myKeyForCachingPrevention = null;

  public JSEvaluatorComplexityTracker() {
    myCurrentDepth = 0;
    myMaxBranchDepth = 0;
  }

  /**
   * @return a cache result if it was obtained, and null if the evaluation task could not be run due to lack of depth budget.
   */
  public @Nullable <T> JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<T> runTask(
    @NotNull JSEvaluatorTaskComplexityPolicy ownComplexity,
    @NotNull Supplier<? extends @Nullable T> task
  ) {
    // WHEN_FORCED costs 1 only when the registry forces the limit or the approximate built-in type
    // context is active, and 0 otherwise.
    final int ownDepth = switch (ownComplexity) {
      case NEVER -> 0;
      case WHEN_FORCED -> isDepthLimitForced() ? 1 : 0;
      case ALWAYS -> 2;
    };
    // With current depth 9, own depth 2 and allowed depth 10, 11 > 10, so the task never runs and
    // null is returned.
    if (myCurrentDepth + ownDepth > getAllowedDepth()) {
      if (myKeyForCachingPrevention != null) {
        ourRecursionGuard.prohibitResultCaching(myKeyForCachingPrevention);
      }
      JSEvaluationLogger.getInstance().cachingProhibited();
      PsiElement location = JSTypeEvaluationLocationProvider.getTypeEvaluationLocation();
      if (location != null && DialectDetector.isTypeScript(location) &&
          !JSApproximateBuiltInTypeEngineContext.INSTANCE.equals(JSTypeEngineContextKt.getCurrentJSTypeEngineContext())) {
        logTooDeepEvaluation();
      }
      return null;
    }
    Object key = new Object();
    boolean keyForCachingPreventionWasSet = false;
    // Only the first task that actually consumes depth claims the key; nested tasks see it set and
    // leave it alone.
    if (myKeyForCachingPrevention == null && myCurrentDepth + ownDepth > 0) {
      myKeyForCachingPrevention = key;
      keyForCachingPreventionWasSet = true;
    }
    int depthBefore = myCurrentDepth;
    int maxBranchDepthBefore = myMaxBranchDepth;
    T value = null;
    Throwable throwable = null;
    try {
      JSEvaluationLogger.getInstance().startComplexityTrackerTask(task, depthBefore, maxBranchDepthBefore);
      myCurrentDepth += ownDepth;
      myMaxBranchDepth = myCurrentDepth;
      // Only the key owner runs under ourRecursionGuard, which gives prohibitResultCaching a
      // guarded frame to refer to.
      value = keyForCachingPreventionWasSet
              ? ourRecursionGuard.doPreventingRecursion(key, true, task::get)
              : task.get();
      // The reported depth is how far the branch reached below depthBefore: for depthBefore 3, own
      // depth 1 and a nested cache hit raising the maximum to 7, the value records 4.
      return new JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<>(myMaxBranchDepth - depthBefore, value);
    }
    catch (Throwable t) {
      throwable = t;
      throw t;
    }
    finally {
      JSEvaluationLogger.getInstance().finishComplexityTrackerTask(task, value, myMaxBranchDepth, throwable);
      myCurrentDepth = depthBefore;
      // The current depth is restored, but the deepest point reached is kept, so the enclosing
      // task's reported depth includes this nested branch.
      myMaxBranchDepth = Math.max(myMaxBranchDepth, maxBranchDepthBefore);
      if (keyForCachingPreventionWasSet) {
        myKeyForCachingPrevention = null;
      }
    }
  }


  /**
   * @return true iff the depth was available for use
   */
  public boolean tryUseDepth(int depth) {
    if (depth < 0) {
      throw new IllegalArgumentException("depth: " + depth);
    }
    // This uses the same budget test as runTask. On success only the branch maximum grows, because
    // nothing is running at a new level.
    if (myCurrentDepth + depth > getAllowedDepth()) {
      return false;
    }
    myMaxBranchDepth = Math.max(myMaxBranchDepth, myCurrentDepth + depth);
    return true;
  }

  /**
   * Test-only switch that is turned off again when the given disposable is disposed.
   */
  @TestOnly
  public static void assertOnRecursionPrevention(@NotNull Disposable disposable) {
    ourAssertOnPrevention = true;
    Disposer.register(disposable, new Disposable() {
      @Override
      public void dispose() {
        ourAssertOnPrevention = false;
      }
    });
  }

  private static boolean ourAssertOnPrevention = false;

  @TestOnly
  public static boolean isAssertOnPrevention() {
    return ourAssertOnPrevention;
  }

  public static @NotNull JSEvaluatorComplexityTracker getDefaultInstance() {
    JSEvaluatorComplexityTracker tracker = ourComplexityTracker.get();
    return tracker;
  }

  private static boolean isDepthLimitForced() {
    return Registry.is("js.max.evaluation.depth.forced") ||
           JSApproximateBuiltInTypeEngineContext.INSTANCE.equals(JSTypeEngineContextKt.getCurrentJSTypeEngineContext());
  }

  private static void logTooDeepEvaluation() {
    int number = ourLogMessageCounter.incrementAndGet();
    int beforeZeroes;
    // Strips trailing zeros, so 200 becomes 2 and 300 becomes 3.
    for (beforeZeroes = number; beforeZeroes % 10 == 0; beforeZeroes /= 10) ;
    // Warnings appear for the first five occurrences and then for 10, 20, 50, 100, 200, 500 and so
    // on; occurrence 30 is silent because it reduces to 3.
    if (number <= 5 || beforeZeroes == 1 || beforeZeroes == 2 || beforeZeroes == 5) {
      String message = "Evaluation is too deep and was stopped";
      if (number > 5) {
        message += ", occurrence " + number;
      }
      Logger.getInstance(JSEvaluatorComplexityTracker.class)
        .warn(message);
    }
  }
}

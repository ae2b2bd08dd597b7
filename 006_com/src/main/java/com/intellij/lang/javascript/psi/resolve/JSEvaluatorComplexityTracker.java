/*
 * Limits how much nested evaluation work a chain of tasks may do by giving each task a budget
 * carved from the caller's remaining complexity. A task runs inside a recursion guard with its
 * budget minus one as the new remaining count, and on exit the parent is charged for whatever the
 * task used. The outermost tracked task owns a marker key and resets the tracker to its full
 * budget when it finishes. When a budget reaches zero the task is skipped and result caching is
 * prohibited for the outermost marker.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.RecursionGuard;
import com.intellij.openapi.util.RecursionManager;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public class JSEvaluatorComplexityTracker {
  /**
   * 50 is passed as the default for the named system property.
   */
  private static final int MAX_COMPLEXITY = JSUtils.getSystemPropertySafely("idea.javascript.max.evaluation.complexity", 50);

  private final int myMaxComplexity;
  /**
   * Remaining budget of the task currently running; it is rewritten on every tracked task entry
   * and exit.
   */
  private int myComplexityLeft;

  /**
   * Key of the outermost tracked task; null means no tracked task is running, so the next one
   * becomes the initial task.
   */
  private Object myInitialKey = null;

  private final RecursionGuard<Object> recursionGuard = RecursionManager.createGuard("js.evaluator.complexity.tracker");

  public JSEvaluatorComplexityTracker() {
    this(MAX_COMPLEXITY);
  }

  public JSEvaluatorComplexityTracker(int maxComplexity) {
    myMaxComplexity = maxComplexity;
    myComplexityLeft = maxComplexity;
  }

  /**
   * One share is reserved for the whole collection and each element gets that same share; every
   * element runs, because results are OR-ed without short-circuit. An empty collection returns
   * false.
   */
  public <T> boolean runTasks(@NotNull Collection<T> elements, boolean checkOnlyIfSubTask, @NotNull Consumer<T> task) {
    int complexity = reserveComplexity(elements.size());
    boolean result = false;

    for (T element: elements) {
      result |= doRunTask(() -> {
        task.accept(element);
        return true;
      }, checkOnlyIfSubTask, complexity);
    }

    return result;
  }

  public boolean runTask(@NotNull Supplier<Boolean> task) {
    return doRunTask(task, false, reserveComplexity(1));
  }

  private int reserveComplexity(int tasks) {
    if (tasks == 0) return 0;

    // Splits four fifths of the remaining budget evenly: 50 left over 3 tasks gives 200 / 15 = 13
    // each, so 39 in total stays below 50.
    int result = Math.floorDiv(myComplexityLeft * 4, tasks * 5);
    // A negative share or one above the budget is logged and yields 0, which makes the task be
    // skipped.
    if (result < 0 || result * tasks > myComplexityLeft) {
      Logger.getInstance(JSEvaluatorComplexityTracker.class).error(
        String.format("Invalid complexity reserved: result = %d, myComplexityLeft = %d, tasks = %d", result, myComplexityLeft, tasks));
      return 0;
    }

    return result;
  }

  private boolean doRunTask(@NotNull Supplier<Boolean> task, boolean checkOnlyIfSubTask, int complexityLeftForTask) {
    boolean isInitial = myInitialKey == null;

    if (isInitial && checkOnlyIfSubTask) {
      return task.get();
    }

    Object key = new Object();
    if (isInitial) {
      myInitialKey = key;
    }

    if (complexityLeftForTask <= 0) {
      recursionGuard.prohibitResultCaching(myInitialKey);
      if (isInitial) {
        restoreInitialState();
      }

      return false;
    }

    int parentTaskComplexityLeft = myComplexityLeft;
    try {
      // The extra one is the cost of entering the task itself, so a chain of nested tasks always
      // runs out.
      myComplexityLeft = complexityLeftForTask - 1;

      // Each call uses a fresh key; a null result from the guard counts as false.
      return Boolean.TRUE.equals(recursionGuard.doPreventingRecursion(key, true, task::get));
    }
    finally {
      // Charges the parent what the task consumed: parent 50, budget 40, task leaves 30, so the
      // parent drops to 40.
      myComplexityLeft = parentTaskComplexityLeft - (complexityLeftForTask - myComplexityLeft);
      if (isInitial) {
        restoreInitialState();
      }
    }
  }

  private void restoreInitialState() {
    myInitialKey = null;
    myComplexityLeft = myMaxComplexity;
  }

  public int getComplexityLeft() {
    return myComplexityLeft;
  }

  public void useComplexity(int complexity) {
    // Only amounts within the remaining budget are accepted; outside a tracked task the call
    // changes nothing.
    if (complexity < 0 || complexity > myComplexityLeft) {
      throw new IllegalArgumentException("complexity: " + complexity);
    }

    if (myInitialKey != null) {
      myComplexityLeft -= complexity;
    }
  }

  /**
   * Static flag shared by all trackers, kept set until the given disposable is disposed.
   */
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

  public static boolean isAssertOnPrevention() {
    return ourAssertOnPrevention;
  }
}

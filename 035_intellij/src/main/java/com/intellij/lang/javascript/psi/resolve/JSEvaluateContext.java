/*
 * Holds the changing state of one JS type evaluation: a stack of apply-context elements, a
 * strictness flag, the source element, the reference expression being processed, a flag that
 * forbids AST access, and a set of visited types. Most with/process methods save one piece of
 * state, change it, run a callback and then restore it, so calls must nest in last-in-first-out
 * order. The stack is an ArrayDeque that pushes and pops at its head. fromEvaluationResultContext
 * turns other JSEvaluationResultContext implementations into this class by copying their stack and
 * strictness.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import gnu.trove.THashSet;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSEvaluateContext implements JSEvaluationResultContext {
  public final @Nullable PsiFile targetFile;

  /**
   * Set only by the package-private constructor; the public constructor passes false.
   */
  private final boolean myContextualOverloadEvaluation;

  private PsiElement source;
  private JSReferenceExpression myProcessedExpression;
  private final Deque<JSApplyContextElement> myJSElementsToApply;
  /**
   * Only startEvaluationWithStrictness turns this off, and only finishEvaluationWithStrictness
   * sets it back to a saved value.
   */
  private boolean myStrict = true;
  private boolean myAstAccessAllowed = true;

  /**
   * Each key pairs a resolved type id with the hash of the type's local scope, or 0 when it has
   * none; ensureProcessed fills it.
   */
  private final Set<Pair<JSResolvedTypeId, Integer>> visitedTypes = new THashSet<>();

  public JSEvaluateContext(@Nullable PsiFile targetFile) {
    this(targetFile, false);
  }

  JSEvaluateContext(@Nullable PsiFile targetFile,
                           boolean contextualOverloadEvaluation) {
    this.targetFile = targetFile;
    // Five is only the starting capacity; the deque grows as needed.
    myJSElementsToApply = new ArrayDeque<>(5);
    myContextualOverloadEvaluation = contextualOverloadEvaluation;
  }

  @NotNull
  public static JSEvaluateContext fromEvaluationResultContext(@NotNull JSEvaluationResultContext context) {
    // An existing JSEvaluateContext is returned as is, so changes made through the result also
    // change the caller's context.
    if (context instanceof JSEvaluateContext) {
      JSEvaluateContext result = (JSEvaluateContext)context;
      return result;
    }
    JSEvaluateContext result = new JSEvaluateContext(null);
    // Pushing in iteration order leaves the last element on top. Source and processed expression
    // are not copied.
    for (JSApplyContextElement element : context.getJSElementsToApply()) {
      result.pushJSElementToApply(element);
    }
    result.myStrict = context.isStrict();
    return result;
  }


  @Override
  public @Nullable JSReferenceExpression getProcessedExpression() {
    return myProcessedExpression;
  }

  @Override
  public PsiElement getSource() {
    return source;
  }

  public void setSource(PsiElement source) {
    this.source = source;
  }

  @NotNull
  public JSApplyContextElement popJSElementToApply() {
    // ArrayDeque.pop throws NoSuchElementException when the stack is empty.
    return myJSElementsToApply.pop();
  }

  @Override
  public @Nullable JSApplyContextElement peekJSElementToApply() {
    // Returns null on an empty stack, unlike popJSElementToApply.
    return myJSElementsToApply.peek();
  }

  public void pushJSElementToApply(@NotNull JSApplyContextElement jsElementToApply) {
    myJSElementsToApply.push(jsElementToApply);
  }

  public void processWithJSElementToApply(@NotNull JSApplyContextElement jsElementToApply, @NotNull Runnable runnable) {
    myJSElementsToApply.push(jsElementToApply);
    runnable.run();
    myJSElementsToApply.pop();
  }

  public static void processWithJSElementToApply(@NotNull JSApplyContextElement jsElementToApply,
                                                 @NotNull JSEvaluationResultContext context,
                                                 @NotNull Consumer<? super JSEvaluationResultContext> runnable) {
    // A context of another type is copied first, so the push and pop affect only the copy that the
    // consumer receives.
    JSEvaluateContext evaluateContext = fromEvaluationResultContext(context);

    evaluateContext.pushJSElementToApply(jsElementToApply);
    runnable.accept(evaluateContext);
    evaluateContext.popJSElementToApply();
  }

  public void processWithoutTopJSElementToApply(@NotNull Runnable runnable) {
    // Needs a non-empty stack. The runnable sees the elements below the top, and the finally block
    // puts the top back even if it throws.
    JSApplyContextElement top = myJSElementsToApply.pop();
    try {
      runnable.run();
    } finally {
      myJSElementsToApply.push(top);
    }
  }

  public void processWithoutTopJSElementToApply(@NotNull Consumer<? super JSApplyContextElement> consumer) {
    JSApplyContextElement top = myJSElementsToApply.pop();
    try {
      // The consumer gets the removed element while it is off the stack.
      consumer.accept(top);
    } finally {
      myJSElementsToApply.push(top);
    }
  }

  @Override
  public boolean isJSElementsToApplyEmpty() {
    return myJSElementsToApply.isEmpty();
  }

  @Override
  public boolean isStrict() {
    return myStrict;
  }

  /**
   * Strictness can only go down here: passing false turns it off, and passing true keeps the
   * current value. Example: current false, strict true gives false, and the method returns false.
   * The returned old value is meant for finishEvaluationWithStrictness.
   */
  public boolean startEvaluationWithStrictness(boolean strict) {
    boolean oldState = myStrict;
    if (!strict) {
      myStrict = false;
    }
    return oldState;
  }

  public void finishEvaluationWithStrictness(boolean state) {
    myStrict = state;
  }

  @Override
  public @NotNull Deque<JSApplyContextElement> getJSElementsToApply() {
    return myJSElementsToApply;
  }

  public void withCombinedContext(@NotNull JSEvaluationResultContext combinedContext, @NotNull Runnable runnable) {
    // The starting size is recorded so that cleanup pops back to it, which also removes anything
    // the runnable left pushed.
    int initialJsElementsSize = myJSElementsToApply.size();
    PsiElement initialSource = source;
    JSReferenceExpression initialProcessedExpression = myProcessedExpression;

    for (JSApplyContextElement contextToApply : combinedContext.getJSElementsToApply()) {
      pushJSElementToApply(contextToApply);
    }
    boolean prevStrict = startEvaluationWithStrictness(combinedContext.isStrict());

    // A null source or processed expression in combinedContext leaves the current value in place.
    if (combinedContext.getSource() != null) {
      setSource(combinedContext.getSource());
    }

    if (combinedContext.getProcessedExpression() != null) {
      myProcessedExpression = combinedContext.getProcessedExpression();
    }

    runnable.run();

    while (myJSElementsToApply.size() > initialJsElementsSize) {
      popJSElementToApply();
    }
    finishEvaluationWithStrictness(prevStrict);
    setSource(initialSource);
    myProcessedExpression = initialProcessedExpression;
  }

  @Override
  public boolean isEquivalentTo(JSEvaluationResultContext otherContext) {
    return JSEvaluationResultContext.JSEvaluationResultContextImpl.areEvaluationContextsEquivalent(this, otherContext);
  }

  // Returns true if the type with the same local scope has already been visited
  public boolean ensureProcessed(@NotNull JSType type) {
    // Example: the first call for a type adds its pair and returns false, and a later call with
    // the same id and scope hash returns true. Scopes are compared by hashCode only, and
    // non-namespace types all use 0.
    PsiElement typeScope = type instanceof JSNamespace ? ((JSNamespace)type).getLocalScope() : null;
    int typeScopeHash = typeScope != null ? typeScope.hashCode() : 0;
    return !visitedTypes.add(Pair.create(type.getResolvedTypeId(), typeScopeHash));
  }

  public boolean isAstAccessAllowed() {
    return myAstAccessAllowed;
  }

  public void withAstAccessForbidden(@NotNull Runnable runnable) {
    boolean value = myAstAccessAllowed;
    // The previous value is restored rather than true, so a nested call keeps an outer ban in
    // force.
    myAstAccessAllowed = false;
    try {
      runnable.run();
    }
    finally {
      myAstAccessAllowed = value;
    }
  }

  public <T> void processExpression(@NotNull JSReferenceExpression processedExpression,
                                    @NotNull JSEvaluatorComplexityTracker complexityTracker,
                                    @NotNull Collection<T> items,
                                    boolean isStrict,
                                    @NotNull Consumer<T> consumer,
                                    @NotNull Runnable postprocess) {
    boolean oldStrict = startEvaluationWithStrictness(isStrict);
    JSReferenceExpression oldExpression = myProcessedExpression;
    try {
      myProcessedExpression = processedExpression;
      // runTasks is told whether the expression's dialect is something other than plain
      // JavaScript. postprocess runs while the expression is still set, and the finally block
      // restores both strictness and the expression.
      complexityTracker.runTasks(items, !DialectDetector.isJavaScript(processedExpression), consumer);
      postprocess.run();
    }
    finally {
      finishEvaluationWithStrictness(oldStrict);
      myProcessedExpression = oldExpression;
    }
  }

  boolean isContextualOverloadEvaluation() {
    return myContextualOverloadEvaluation;
  }


  @Deprecated
  @ApiStatus.ScheduledForRemoval(inVersion = "2020.2")
  public enum JSEvaluationPlace {
    @Deprecated
    @ApiStatus.ScheduledForRemoval(inVersion = "2020.2")
    DEFAULT}
}

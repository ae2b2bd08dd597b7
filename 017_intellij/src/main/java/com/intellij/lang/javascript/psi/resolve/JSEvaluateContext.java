/*
 * Holds the mutable state used while evaluating JavaScript expression types. That state is a stack
 * of apply-context elements, a flag marking the result as guessed, the reference expression being
 * processed with a nesting depth, a set of types already seen, and a switch that forbids AST
 * access. Most scoped helpers push or change state, run a callback, then put the earlier state
 * back, so calls must nest rather than interleave. The static converter lets code that holds only
 * the result-context interface use these helpers.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.Consumer;
import com.intellij.util.Processor;

import gnu.trove.THashSet;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSEvaluateContext implements JSEvaluationResultContext {
  @Nullable
  public final PsiFile targetFile;
  
  private PsiElement source;
  private JSReferenceExpression myProcessedExpression;
  private final Deque<JSApplyContextElement> myJSElementsToApply;
  private boolean myTypeIsGuessed;
  private boolean myAstAccessAllowed = true;
  /**
   * Read from the system property with a default of 3; processExpression stops calling its
   * supplier once the counted depth reaches this value.
   */
  private static final int MAX_NESTED_JS_EXPRESSIONS_TO_PROCESS = JSUtils.getSystemPropertySafely("idea.javascript.max.nested.expressions.to.process", 3);
  /**
   * Counts nested processExpression calls, but only once counting has begun with an outermost
   * JavaScript-dialect expression.
   */
  private int myProcessedExpressionsDepth = 0;

  public JSEvaluateContext(@Nullable PsiFile targetFile) {
    this.targetFile = targetFile;
    myJSElementsToApply = new ArrayDeque<>(5);
  }

  /**
   * Returns the argument itself when it already is a JSEvaluateContext, so changes then reach the
   * caller. Otherwise it builds a copy with no target file. Pushing in iteration order reverses
   * the stack: a source deque iterated as A then B ends with B on top of A.
   */
  @NotNull
  public static JSEvaluateContext fromEvaluationResultContext(@NotNull JSEvaluationResultContext context) {
    if (context instanceof JSEvaluateContext) return (JSEvaluateContext)context;
    final JSEvaluateContext result = new JSEvaluateContext(null);
    for (JSApplyContextElement element : context.getJSElementsToApply()) {
      result.pushJSElementToApply(element);
    }
    result.setTypeIsGuessed(context.isTypeGuessed());
    return result;
  }

  @Nullable
  public JSReferenceExpression getProcessedExpression() {
    return myProcessedExpression;
  }

  public void setProcessedExpression(@Nullable JSReferenceExpression processedExpression) {
    myProcessedExpression = processedExpression;
  }

  public PsiElement getSource() {
    return source;
  }

  public void setSource(PsiElement source) {
    this.source = source;
  }

  @NotNull
  public JSApplyContextElement popJSElementToApply() {
    return myJSElementsToApply.pop();
  }

  @Nullable
  @Override
  public JSApplyContextElement peekJSElementToApply() {
    return myJSElementsToApply.peek();
  }

  public void pushJSElementToApply(@NotNull JSApplyContextElement elementToApply) {
    myJSElementsToApply.push(elementToApply);
  }

  /**
   * The pop sits in finally, so the pushed element is removed even if the runnable throws.
   */
  public void processWithJSElementToApply(@NotNull JSApplyContextElement elementToApply, @NotNull Runnable runnable) {
    myJSElementsToApply.push(elementToApply);
    try {
      runnable.run();
    }
    finally {
      myJSElementsToApply.pop();
    }
  }

  /**
   * When the given context is not a JSEvaluateContext, the push and pop act on a fresh copy, so
   * the caller's own context is left untouched.
   */
  public static void processWithJSElementToApply(@NotNull JSApplyContextElement elementToApply,
                                                 @NotNull JSEvaluationResultContext evaluateContext,
                                                 @NotNull Consumer<? super JSEvaluationResultContext> consumer) {
    final JSEvaluateContext context = fromEvaluationResultContext(evaluateContext);
    context.pushJSElementToApply(elementToApply);
    consumer.consume(context);
    context.popJSElementToApply();
  }

  /**
   * Pop throws on an empty deque, so at least one element must be on the stack; the removed
   * element is pushed back in finally.
   */
  public void processWithoutTopJSElementToApply(@NotNull Runnable runnable) {
    final JSApplyContextElement pop = myJSElementsToApply.pop();
    try {
      runnable.run();
    }
    finally {
      myJSElementsToApply.push(pop);
    }
  }

  /**
   * Same as the Runnable form, but hands the removed element to the processor and returns the
   * processor's answer.
   */
  public boolean processWithoutTopJSElementToApply(@NotNull Processor<? super JSApplyContextElement> processor) {
    final JSApplyContextElement pop = myJSElementsToApply.pop();
    try {
      return processor.process(pop);
    }
    finally {
      myJSElementsToApply.push(pop);
    }
  }

  @Override
  public boolean isJSElementsToApplyEmpty() {
    return myJSElementsToApply.isEmpty();
  }

  @Override
  public boolean isTypeGuessed() {
    return myTypeIsGuessed;
  }

  public void setTypeIsGuessed(boolean typeIsGuessed) {
    myTypeIsGuessed = typeIsGuessed;
  }

  @Override
  @NotNull
  public Deque<JSApplyContextElement> getJSElementsToApply() {
    // Returns the live deque, so pushes or pops made through it change this context.
    return myJSElementsToApply;
  }

  /**
   * Example: with 2 elements here and 3 in the other context, the stack grows to 5 for the
   * runnable and is then popped back down to 2. The guessed flag is the OR of both contexts while
   * the runnable runs.
   */
  public void withCombinedContext(@NotNull JSEvaluationResultContext context, @NotNull Runnable runnable) {
    int sizeBefore = myJSElementsToApply.size();
    boolean typeIsGuessedBefore = myTypeIsGuessed;

    for (JSApplyContextElement element : context.getJSElementsToApply()) {
      pushJSElementToApply(element);
    }
    setTypeIsGuessed(myTypeIsGuessed || context.isTypeGuessed());
    runnable.run();

    while (myJSElementsToApply.size() > sizeBefore) {
      popJSElementToApply();
    }
    setTypeIsGuessed(typeIsGuessedBefore);
  }

  @Override
  public boolean isEquivalentTo(JSEvaluationResultContext evaluationContext) {
    return JSEvaluationResultContext.JSEvaluationResultContextImpl.areEvaluationContextsEquivalent(this, evaluationContext);
  }

  public enum JSEvaluationPlace {
    PARAMETER_TYPE,
    CONTEXTUAL_TYPE,
    TYPE_GUARD,
    TYPEOF_TYPE,
    CLASS_REFERENCE_LIST,
    TS_TYPEOF_TYPE,
    EXTERNAL_MODULE_FROM_TYPE,
    EXTERNAL_MODULE,
    EXPORTED_ELEMENT,
    CALL_FUNCTION,
    DEFAULT, QUALIFIER, FORCE_EVALUATE_TYPE, REFERENCE_EXPRESSION, RESOLVE_OVERLOADS
  }
  
  /**
   * Each entry pairs a resolved type id with the hash of the namespace's local scope, using 0 when
   * there is none.
   */
  private final Set<Pair<JSResolvedTypeId, Integer>> visitedTypes = new THashSet<>();
  
  /**
   * Set.add reports whether the pair was new, so the first call for a key records it and returns
   * false, and any later call returns true.
   */
  public boolean ensureProcessed(@NotNull JSType type, @NotNull JSEvaluationResultContext evaluationContext) {
    PsiElement localScope = type instanceof JSNamespace ? ((JSNamespace)type).getLocalScope() : null;
    int localScopeHashCode = localScope != null ? localScope.hashCode() : 0;
    return !visitedTypes.add(Pair.create(type.getResolvedTypeId(), localScopeHashCode));
  }

  public boolean isAstAccessAllowed() {
    return myAstAccessAllowed;
  }

  /**
   * The previous value is restored rather than set to true, so a nested call leaves an outer
   * prohibition in force.
   */
  public void withAstAccessForbidden(@NotNull Runnable runnable) {
    boolean wasAllowed = myAstAccessAllowed;
    myAstAccessAllowed = false;
    try {
      runnable.run();
    }
    finally {
      myAstAccessAllowed = wasAllowed;
    }
  }

  /**
   * Returns false without calling the supplier once the limit is reached. With the default of 3,
   * an outermost JavaScript expression moves the depth 0→1, nested calls move it 1→2 and 2→3, and
   * a fourth nested call sees 3 and returns false. If the outermost expression is not JavaScript,
   * the depth stays 0 and nested calls are never counted.
   */
  public boolean processExpression(@NotNull JSReferenceExpression expression, @NotNull Supplier<Boolean> supplier) {
    boolean wasGuessed = myTypeIsGuessed;
    JSReferenceExpression previousProcessedExpression = myProcessedExpression;
    int previousDepth = myProcessedExpressionsDepth;

    try {
      if (previousDepth >= MAX_NESTED_JS_EXPRESSIONS_TO_PROCESS) {
        return false;
      }
      // && binds tighter than ||, so the dialect check applies only when no expression is being
      // processed yet.
      if (previousDepth > 0 || previousProcessedExpression == null && DialectDetector.isJavaScript(expression)) {
        myProcessedExpressionsDepth++;
      }
      myProcessedExpression = expression;
      return supplier.get();
    }
    finally {
      // Restores the guessed flag, the processed expression and the depth, so changes the supplier
      // makes do not leak to the caller.
      myTypeIsGuessed = wasGuessed;
      myProcessedExpression = previousProcessedExpression;
      myProcessedExpressionsDepth = previousDepth;
    }
  }
}

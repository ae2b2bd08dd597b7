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
import java.util.Iterator;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents detailed information about processing of {@link com.intellij.lang.javascript.psi.JSExpression},
 * such as what JS constructions were applied to its value, was it provided in some particular file,
 * was processed in strict or non-strict context and so on.
 */
public class JSEvaluateContext implements JSEvaluationResultContext {

  private final boolean myContextualOverloadEvaluation;
  /**
   * The file, the processing is going in
   */
  public final @Nullable PsiFile targetFile;
  private PsiElement source;
  private JSReferenceExpression myProcessedExpression;
  //elements to transform the result type with
  private final Deque<JSApplyContextElement> myJSElementsToApply;
  private boolean myStrict = true;
  private boolean myAstAccessAllowed = true;

  /**
   * Keyed by resolved type id plus local scope hash, so the same type in different namespace
   * scopes counts as distinct; types without a scope use 0.
   */
  private final Set<Pair<JSResolvedTypeId, Integer>> visitedTypes = new THashSet<>();
  private final Set<String> visitedTypeTexts = new THashSet<>();

  public JSEvaluateContext(@Nullable PsiFile targetFile) {
    this(targetFile, false);
  }

  /**
   * Only this package-private constructor can enable contextual overload evaluation; the public
   * one always passes false.
   */
  JSEvaluateContext(@Nullable PsiFile targetFile, boolean contextualOverloadEvaluation) {
    this.targetFile = targetFile;
    myJSElementsToApply = new ArrayDeque<>(5);
    myContextualOverloadEvaluation = contextualOverloadEvaluation;
  }

  /**
   * Casts the context to {@code JSEvaluateContext}. In case if the context is not an instance of JSEvaluateContext,
   * a new instance will be created whose {@link #getSource()} will return {@code null} and whose target file is {@code null};
   * the elements to apply and the strictness will be copied from {@code context}.
   *
   * @param context the context from where the information necessary to process the processing action
   * @return the {@code JSEvaluateContext} object closely matching {@code context}
   */
  public static @NotNull JSEvaluateContext fromEvaluationResultContext(@NotNull JSEvaluationResultContext context) {
    if (context instanceof JSEvaluateContext) {
      return (JSEvaluateContext)context;
    }

    //the target file and the source cannot be restored from a foreign context
    JSEvaluateContext result = new JSEvaluateContext(null);

    for (Iterator<JSApplyContextElement> it = new ArrayDeque<>(context.getJSElementsToApply()).descendingIterator(); it.hasNext(); ) {
      result.pushJSElementToApply(it.next());
    }
    // Strictness is copied, but the processed expression is left unset along with the target file
    // and source.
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

  /**
   * Throws on an empty stack; peekJSElementToApply returns null instead.
   */
  public @NotNull JSApplyContextElement popJSElementToApply() {
    return myJSElementsToApply.pop();
  }

  @Override
  public @Nullable JSApplyContextElement peekJSElementToApply() {
    return myJSElementsToApply.peek();
  }

  public void pushJSElementToApply(@NotNull JSApplyContextElement elementToApply) {
    myJSElementsToApply.push(elementToApply);
  }

  public void processWithJSElementToApply(@NotNull final JSApplyContextElement elementToApply, @NotNull final Runnable runnable) {
    myJSElementsToApply.push(elementToApply);
    runnable.run();
    myJSElementsToApply.pop();
  }

  /**
   * Converts the base context to a {@code JSEvaluateContext}, pushes the element to its apply stack,
   * passes the context to the consumer and pops the element afterwards.
   *
   * @param elementToApply the element to apply to the context before passing it to {@code consumer}
   * @param evaluateContext the base context
   * @param consumer the consumer to call
   */
  public static void processWithJSElementToApply(@NotNull final JSApplyContextElement elementToApply,
                                                 @NotNull JSEvaluationResultContext evaluateContext,
                                                 @NotNull final Consumer<? super JSEvaluationResultContext> consumer) {
    JSEvaluateContext context = fromEvaluationResultContext(evaluateContext);
    context.pushJSElementToApply(elementToApply);
    consumer.accept(context);
    context.popJSElementToApply();
  }

  public void processWithoutTopJSElementToApply(@NotNull final Runnable runnable) {
    // Requires a non-empty stack. The finally block puts the removed element back even if the
    // runnable throws.
    JSApplyContextElement pop = myJSElementsToApply.pop();
    try {
      runnable.run();
    }
    finally {
      myJSElementsToApply.push(pop);
    }
  }

  public void processWithoutTopJSElementToApply(@NotNull final Consumer<? super JSApplyContextElement> consumer) {
    JSApplyContextElement pop = myJSElementsToApply.pop();
    try {
      consumer.accept(pop);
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
  public boolean isStrict() {
    return myStrict;
  }

  /**
   * Strictness can only be lowered here: passing true never turns it back on. The returned
   * previous value must be handed to finishEvaluationWithStrictness.
   */
  public boolean startEvaluationWithStrictness(boolean strict) {
    boolean result = myStrict;
    if (!strict) myStrict = false;
    return result;
  }

  public void finishEvaluationWithStrictness(boolean strict) {
    myStrict = strict;
  }

  @Override
  public @NotNull Deque<JSApplyContextElement> getJSElementsToApply() {
    return myJSElementsToApply;
  }

  public void withCombinedContext(@NotNull JSEvaluationResultContext context, @NotNull Runnable runnable) {
    // Stack size, source and processed expression are saved so that everything is restored after
    // the runnable, including any elements the runnable itself left pushed.
    int size = myJSElementsToApply.size();
    PsiElement oldSource = source;
    JSReferenceExpression processedExpression = myProcessedExpression;

    for (Iterator<JSApplyContextElement> it = new ArrayDeque<>(context.getJSElementsToApply()).descendingIterator(); it.hasNext(); ) {
      pushJSElementToApply(it.next());
    }

    boolean startEvaluationWithStrictness = startEvaluationWithStrictness(context.isStrict());

    // Null values in the other context keep the current ones instead of clearing them.
    if (context.getSource() != null) setSource(context.getSource());
    if (context.getProcessedExpression() != null) myProcessedExpression = context.getProcessedExpression();

    runnable.run();

    while (myJSElementsToApply.size() > size) {
      popJSElementToApply();
    }

    finishEvaluationWithStrictness(startEvaluationWithStrictness);

    setSource(oldSource);
    myProcessedExpression = processedExpression;
  }

  @Override
  public boolean isEquivalentTo(JSEvaluationResultContext o) {
    return JSEvaluationResultContext.JSEvaluationResultContextImpl.areEvaluationContextsEquivalent(this, o);
  }

  public boolean ensureProcessed(@NotNull JSType type) {
    final PsiElement localScope = type instanceof JSNamespace ? ((JSNamespace)type).getLocalScope() : null;
    int scopeHashCode = localScope != null ? localScope.hashCode() : 0;
    // Returns true if this type and scope pair was already recorded. The first call for a pair
    // records it and returns false.
    return !visitedTypes.add(Pair.create(type.getResolvedTypeId(), scopeHashCode));
  }

  /** As {@link #ensureProcessed(JSType)}, for a type given by its serialized text. */
  public boolean ensureProcessed(@NotNull String typeText) {
    return !visitedTypeTexts.add(typeText);
  }

  /** Whether the type given by its serialized text was recorded, without recording it. */
  public boolean alreadyProcessed(@NotNull String typeText) {
    return visitedTypeTexts.contains(typeText);
  }

  public boolean isAstAccessAllowed() {
    return myAstAccessAllowed;
  }

  public void withAstAccessForbidden(@NotNull Runnable runnable) {
    boolean originalAccess = myAstAccessAllowed;

    // The previous flag is restored afterwards, so nested calls keep the outer setting.
    myAstAccessAllowed = false;
    try {
      runnable.run();
    }
    finally {
      myAstAccessAllowed = originalAccess;
    }
  }

  @Deprecated
  @ApiStatus.ScheduledForRemoval(inVersion = "2020.2")
  public enum JSEvaluationPlace {
    @Deprecated @ApiStatus.ScheduledForRemoval(inVersion = "2020.2") DEFAULT, TYPEOF_TYPE, TYPE_GUARD, CLASS_REFERENCE_LIST, PARAMETER_TYPE
  }


  public <T> void processExpression(@NotNull JSReferenceExpression expression,
                                    @NotNull JSEvaluatorComplexityTracker complexityTracker,
                                    @NotNull Collection<T> results,
                                    @NotNull Consumer<T> task) {
    // Saved so the strictness lowered by tasks and the processed expression are restored in
    // finally, even if a task throws.
    boolean strict = myStrict;
    JSReferenceExpression processed = myProcessedExpression;


    try {
      myProcessedExpression = expression;

      // The flag passed is true for any dialect other than plain JavaScript.
      complexityTracker.runTasks(results, !DialectDetector.isJavaScript(expression), task);
    }
    finally {
      myStrict = strict;
      myProcessedExpression = processed;
    }
  }

  boolean isContextualOverloadEvaluation() {
    return myContextualOverloadEvaluation;
  }
}

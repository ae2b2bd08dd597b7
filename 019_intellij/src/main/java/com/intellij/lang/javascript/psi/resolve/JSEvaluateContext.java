/*
 * Holds the mutable state carried through one JavaScript type evaluation: a stack of apply-context
 * elements, a flag for guessed types, the current module file, and a set of types already visited.
 * Callers push context elements, evaluate, and pop them again, mostly through the scoped helpers
 * that run a callback and then restore the earlier stack or module. It can be built from any
 * JSEvaluationResultContext, and a context that is already of this class is returned as the same
 * instance, not copied. ensureProcessed keeps a record of visited types that lasts for the life of
 * the object, which lets recursive evaluation stop at repeats.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.Consumer;
import com.intellij.util.Processor;

import gnu.trove.THashSet;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSEvaluateContext implements JSEvaluationResultContext {

  @Nullable public final PsiFile targetFile;
  private PsiElement source;

  private JSReferenceExpression myProcessedExpression;
  /**
   * Used as a stack with its top at the head: push and pop add and remove the first element, and
   * peek reads it.
   */
  private final Deque<JSApplyContextElement> myJSElementsToApply;
  private boolean myTypeIsGuessed;
  @Nullable
  private PsiFile myJSModule;
  /**
   * Grows for the whole life of the context and is never cleared, so one instance should not be
   * reused for an unrelated evaluation.
   */
  private final Set<String> visitedTypes = new THashSet<>();

  /**
   * Possible places where JSEvaluateContext can be used
   */
  public enum JSEvaluationPlace {
    PARAMETER_TYPE, TYPEOF_TYPE, CLASS_REFERENCE_LIST, TS_TYPEOF_TYPE, EXTERNAL_MODULE, EXPORTED_ELEMENT,
    DEFAULT, FORCE_EVALUATE_TYPE, REFERENCE_EXPRESSION
  }

  public JSEvaluateContext(@Nullable PsiFile targetFile) {
    this.targetFile = targetFile;
    myJSElementsToApply = new ArrayDeque<>(5);
  }

  @NotNull
  public static JSEvaluateContext fromEvaluationResultContext(@NotNull JSEvaluationResultContext o) {
    if (o instanceof JSEvaluateContext) return (JSEvaluateContext)o;
    final JSEvaluateContext copy = new JSEvaluateContext(null);
    for (JSApplyContextElement element : o.getJSElementsToApply()) {
      copy.pushJSElementToApply(element);
    }
    copy.setTypeIsGuessed(o.isTypeGuessed());
    copy.myJSModule = o.getJSModule();
    return copy;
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
    // ArrayDeque.pop throws on an empty stack, so callers must know something was pushed;
    // peekJSElementToApply returns null instead.
    return myJSElementsToApply.pop();
  }

  @Nullable
  public JSApplyContextElement peekJSElementToApply() {
    return myJSElementsToApply.peek();
  }

  public void pushJSElementToApply(@NotNull JSApplyContextElement elementToApply) {
    myJSElementsToApply.push(elementToApply);
  }

  public void processWithJSElementToApply(@NotNull JSApplyContextElement elementToApply, @NotNull Runnable runnable) {
    myJSElementsToApply.push(elementToApply);
    runnable.run();
    myJSElementsToApply.pop();
  }

  /**
   * When the given context is already a JSEvaluateContext, the element is pushed onto that
   * caller's own stack and popped after the consumer returns, not onto a separate copy.
   */
  public static void processWithJSElementToApply(@NotNull JSApplyContextElement elementToApply, @NotNull JSEvaluationResultContext context, @NotNull Consumer<JSEvaluationResultContext> consumer) {
    JSEvaluateContext copy = JSEvaluateContext.fromEvaluationResultContext(context);
    copy.pushJSElementToApply(elementToApply);
    consumer.consume(copy);
    copy.popJSElementToApply();
  }

  public void processWithoutTopJSElementToApply(@NotNull Runnable runnable) {
    // Takes the top off while the callback runs so that outer elements are visible to it, and puts
    // it back in the finally block even if the callback throws.
    JSApplyContextElement elementToApply = myJSElementsToApply.pop();

    try {
      runnable.run();
    } finally {
      myJSElementsToApply.push(elementToApply);
    }
  }

  public boolean processWithoutTopJSElementToApply(@NotNull Processor<JSApplyContextElement> processor) {
    JSApplyContextElement elementToApply = myJSElementsToApply.pop();

    try {
      return processor.process(elementToApply);
    } finally {
      myJSElementsToApply.push(elementToApply);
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

  @NotNull
  @Override
  public Deque<JSApplyContextElement> getJSElementsToApply() {
    // Returns the live deque, not a copy, so any change made through it changes this context.
    return myJSElementsToApply;
  }

  @Override
  @Nullable
  public PsiFile getJSModule() {
    return myJSModule;
  }

  /**
   * Sets the module only for the duration of the runnable; the previous module is restored in
   * finally, including when the runnable throws.
   */
  public void withJSModule(@Nullable PsiFile jsFile, @NotNull Runnable runnable) {
    final PsiFile jsModuleBefore = getJSModule();

    try {
      myJSModule = jsFile;
      runnable.run();
    } finally {
      myJSModule = jsModuleBefore;
    }
  }

  /**
   * Lays another context on top of this one for the duration of the runnable. Its elements are
   * pushed, its module replaces this one's (even when it is null), and the guessed flag is ORed
   * in. Afterwards, anything above the recorded size is popped and both fields are restored.
   */
  public void withCombinedContext(@NotNull JSEvaluationResultContext context, @NotNull Runnable runnable) {
    final int sizeBefore = myJSElementsToApply.size();
    final PsiFile jsModuleBefore = myJSModule;
    final boolean typeGuessedBefore = myTypeIsGuessed;

    for (JSApplyContextElement element : context.getJSElementsToApply()) {
      pushJSElementToApply(element);
    }
    myJSModule = context.getJSModule();
    myTypeIsGuessed |= context.isTypeGuessed();
    runnable.run();
    // Popping back to the recorded size also removes anything the runnable pushed and left behind,
    // not only the elements pushed here.
    while (myJSElementsToApply.size() > sizeBefore) {
      popJSElementToApply();
    }
    myJSModule = jsModuleBefore;
    myTypeIsGuessed = typeGuessedBefore;
  }

  @Override
  public boolean isEquivalentTo(JSEvaluationResultContext o) {
    return JSEvaluationResultContext.JSEvaluationResultContextImpl.areEvaluationContextsEquivalent(this, o);
  }

  /**
   * @return true if a type has been already processed
   */
  public boolean ensureProcessed(@NotNull JSType type, @NotNull JSEvaluationResultContext evaluationContext) {
    // The key is the serialized type text, with the module's hash code appended when a module is
    // set, so one type seen under two modules counts as two entries.
    String typeString = type.getTypeText(JSType.TypeTextFormat.SERIALIZED);
    PsiFile module = evaluationContext.getJSModule();
    if (module != null) {
      typeString += module.hashCode();
    }
    // Set.add returns false for a key already present. Checking "Foo" a first time stores it and
    // returns false, and a second check returns true.
    return !visitedTypes.add(typeString);
  }
}

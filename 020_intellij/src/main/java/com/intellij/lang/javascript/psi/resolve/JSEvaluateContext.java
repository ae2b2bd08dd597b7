/*
 * Holds the mutable state of one JavaScript expression evaluation aimed at targetFile. That state
 * is the type names already visited, the PSI elements currently being processed, a stack of
 * elements still to apply, and flags for a guessed type and a referenced prototype. Callers push
 * and pop the stack and add and remove processing items as they go. The read side is exposed
 * through JSEvaluationResultContext, so copyFrom can take an immutable snapshot of it.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import gnu.trove.THashSet;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSEvaluateContext implements JSEvaluationResultContext {

  public final PsiFile targetFile;

  private final Set<String> visitedTypes = new THashSet<String>();

  /**
   * Created lazily by addProcessingItem, so it stays null until the first item is added;
   * isAlreadyProcessingItem treats null as empty, but removeProcessingItem assumes an earlier add.
   */
  private Set<PsiElement> processingItems;

  private PsiElement source;

  private JSReferenceExpression myProcessedExpression;

  private Deque<JSElement> myJSElementsToApply;

  private boolean myTypeIsGuessed;
  protected boolean myPrototypeWasReferenced;

  public JSEvaluateContext(PsiFile _targetFile) {
    targetFile = _targetFile;
    myJSElementsToApply = new ArrayDeque<JSElement>(5);
  }

  public boolean isAlreadyProcessingItem(PsiElement element) {
    if (processingItems != null) {
      return processingItems.contains(element);
    }
    return false;
  }

  @Nullable
  public JSReferenceExpression getProcessedExpression() {
    return myProcessedExpression;
  }

  public void setProcessedExpression(@Nullable JSReferenceExpression processedExpression) {
    myProcessedExpression = processedExpression;
  }

  public void addProcessingItem(PsiElement element) {
    if (processingItems == null) {
      processingItems = new THashSet<PsiElement>();
    }
    processingItems.add(element);
  }

  public void removeProcessingItem(PsiElement element) {
    processingItems.remove(element);
  }

  public PsiElement getSource() {
    return source;
  }

  public void setSource(PsiElement source) {
    this.source = source;
  }

  public boolean alreadyProcessed(String type) {
    return visitedTypes.contains(type);
  }

  /**
   * Set.add returns false when the name is already present, so this returns true for a repeat and
   * records the name otherwise: the first call with "A" gives false, the second gives true.
   */
  public boolean ensureProcessed(String type) {
    return !visitedTypes.add(type);
  }

  @NotNull
  public JSElement popJSElementToApply() {
    // ArrayDeque.pop throws NoSuchElementException when the stack is empty, so check
    // isJSElementsToApplyEmpty or peek first.
    return myJSElementsToApply.pop();
  }

  @Nullable
  @Override
  public JSElement peekJSElementToApply() {
    return myJSElementsToApply.peek();
  }

  public void pushJSElementToApply(@NotNull JSElement elementToApply) {
    myJSElementsToApply.push(elementToApply);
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
  public boolean wasPrototypeReferenced() {
    return myPrototypeWasReferenced;
  }

  public void setPrototypeWasReferenced(boolean prototypeWasReferenced) {
    myPrototypeWasReferenced = prototypeWasReferenced;
  }

  @NotNull
  @Override
  public Deque<JSElement> getJSElementsToApply() {
    // Returns the live deque rather than a copy, so changes made through it alter this context;
    // JSEvaluationResultContextImpl.copyFrom is what takes a snapshot.
    return myJSElementsToApply;
  }

  @Override
  public boolean isEquivalentTo(JSEvaluationResultContext other) {
    return JSEvaluationResultContextImpl.areEvaluationContextsEquivalent(this, other);
  }
}

/*
 * Records every evaluation callback into a result created up front, with no filtering and no
 * folding into a single type. Type, namespace and resolved-element callbacks store their context
 * with the entry, while unknown elements are stored flagged and without a context. getResult
 * reports null until at least one entry has been recorded.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluationResultProcessor implements JSTypeEvaluationProcessor {
  @NotNull
  private final JSTypeEvaluationResult myResult;

  public JSTypeEvaluationResultProcessor() {
    myResult = new JSTypeEvaluationResult();
  }

  @Override
  public void processResolvedElement(@NotNull PsiElement element, @NotNull JSEvaluationResultContext evaluateContext) {
    myResult.addResultElement(null, null, element, false, JSEvaluationResultContext.JSEvaluationResultContextImpl.copyFrom(evaluateContext));
  }

  @Override
  public void process(@NotNull JSType type, @NotNull JSEvaluateContext evaluateContext, PsiElement source) {
    myResult.addResultElement(type, null, source, false, JSEvaluationResultContext.JSEvaluationResultContextImpl.copyFrom(evaluateContext));
  }

  @Override
  public void processNamespace(@NotNull JSNamespace namespace, @NotNull JSEvaluateContext evaluateContext, PsiElement source) {
    myResult.addResultElement(null, namespace, source, false, JSEvaluationResultContext.JSEvaluationResultContextImpl.copyFrom(evaluateContext));
  }

  @Override
  public void setUnknownElement(@NotNull PsiElement element) {
    // Unknown entries carry no type, namespace or context, only the element and the unknown flag.
    myResult.addResultElement(null, null, element, true, null);
  }

  @Override
  @Nullable
  public JSTypeEvaluationResult getResult() {
    // An empty result is reported as null, so callers see "nothing recorded" the same way they
    // would from a processor whose result was never created.
    return myResult.getResults().isEmpty() ? null : myResult;
  }
}

package com.intellij.lang.javascript.psi.resolve.processors;

import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * Base of processors that take both declarations (by name) and evaluated types of a qualifier.
 * A namespace is handled as the type it is; unknown elements and candidate results are ignored unless overridden.
 */
public abstract class JSQualifiedItemProcessorBase implements JSResolveProcessor, JSTypeProcessor, JSCandidateResultProcessor {
  @Override
  public void processNamespace(@NotNull JSNamespace namespace, @NotNull JSEvaluateContext evaluateContext, PsiElement source) {
    process(namespace, evaluateContext, source);
  }

  @Override
  public void setUnknownElement(@NotNull PsiElement element) {
  }

  @Override
  public void executeCandidateResult(PsiElement element, String messageKey) {
  }
}

package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * Receives what a type evaluation finds: the types and namespaces an expression evaluates to, the
 * elements it resolved to, or the element whose type could not be found.
 */
public interface JSTypeProcessor {
  void process(@NotNull JSType type, @NotNull JSEvaluateContext evaluateContext, PsiElement source);

  /** A type found with no source element known. */
  default void process(@NotNull JSType type, @NotNull JSEvaluateContext evaluateContext) {
    process(type, evaluateContext, null);
  }

  /** A namespace found; by default it is processed as the type it is. */
  default void processNamespace(@NotNull JSNamespace namespace, @NotNull JSEvaluateContext evaluateContext, PsiElement source) {
    process(namespace, evaluateContext, source);
  }

  /** A symbol namespace found (a qualifying name with its static or instance side); ignored by default. */
  default void processNamespace(@NotNull com.intellij.lang.javascript.psi.JSSymbolNamespace namespace,
                                @NotNull JSEvaluateContext evaluateContext, PsiElement source) {
  }

  /** The element whose type is being evaluated, when the processor knows one. */
  default @org.jetbrains.annotations.Nullable PsiElement getTarget() {
    return null;
  }

  void processResolvedElement(@NotNull PsiElement element, @NotNull JSEvaluationResultContext evaluateContext);

  void setUnknownElement(@NotNull PsiElement element);
}

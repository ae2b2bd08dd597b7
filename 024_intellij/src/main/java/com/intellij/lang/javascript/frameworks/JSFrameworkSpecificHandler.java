package com.intellij.lang.javascript.frameworks;

import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSReferenceItem;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

/** A framework's additions to type evaluation; each handler answers only what its framework knows, nothing otherwise. */
public interface JSFrameworkSpecificHandler {
  /** The type a framework expects at element under parent, or null. */
  default @Nullable JSType findExpectedType(@NotNull PsiElement element, @Nullable PsiElement parent,
                                            @NotNull JSExpectedTypeKind expectedTypeKind) {
    return null;
  }

  /** Types a framework adds to a member of qualifier, evaluated at context. */
  default @NotNull List<JSType> getAdditionalTypes(@NotNull PsiElement context, @NotNull JSReferenceItem qualifier,
                                                   @NotNull JSEvaluateContext evaluateContext) {
    return Collections.emptyList();
  }
}

package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/**
 * A dynamic import call {@code import("module")}.
 */
public interface ES6ImportCall extends JSExpression {
  /** The modules the call's argument resolves to. */
  @NotNull Collection<PsiElement> resolveReferencedElements();
}

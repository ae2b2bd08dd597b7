package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSElement;

import org.jetbrains.annotations.Nullable;

/** A computed property name, "[expression]". */
public interface ES6ComputedName extends JSElement {
  /** The name the expression gives as a property name, or null when it gives none. */
  @Nullable
  String getExpressionAsPropertyName();

  /** The text of the expression when it is a reference, or null. */
  @Nullable
  String getExpressionAsReferenceName();

  /** The expression in the brackets. */
  default @Nullable com.intellij.lang.javascript.psi.JSExpression getExpression() {
    return com.intellij.psi.util.PsiTreeUtil.getChildOfType(this, com.intellij.lang.javascript.psi.JSExpression.class);
  }
}

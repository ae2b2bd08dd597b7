package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

public interface JSExportAssignment extends com.intellij.lang.javascript.psi.JSElement {
  /**
   * Unannotated, unlike getExpression, so treat the result as possibly null.
   */
  String getInitializerReference();

  @Nullable
  JSExpression getExpression();

  /** The exported element, taken from the stub when there is one. */
  @Nullable
  com.intellij.lang.javascript.psi.JSElement getStubSafeElement();
}

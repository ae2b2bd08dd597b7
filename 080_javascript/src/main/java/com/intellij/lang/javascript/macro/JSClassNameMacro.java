package com.intellij.lang.javascript.macro;

import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The class-name macros' look-up of the place a template is expanded at. */
public final class JSClassNameMacro {
  private JSClassNameMacro() {
  }

  /** The element at the caret, where the template variable starts; null where there is none. */
  @Nullable
  static PsiElement findElementAtCaret(@NotNull ExpressionContext context) {
    return JSMacroUtil.getElementFromContext(context);
  }
}

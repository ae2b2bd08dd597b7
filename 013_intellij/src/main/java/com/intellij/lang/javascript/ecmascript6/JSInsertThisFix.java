package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Qualifies an unqualified reference to a class member (with "this" or the class name). */
public class JSInsertThisFix {
  /**
   * Puts "qualifier." before the reference; returns the qualified reference now in the tree, or the reference itself when
   * the qualified text does not parse.
   */
  public static @NotNull PsiElement insertQualifier(@NotNull JSReferenceExpression referenceExpression, @Nullable Editor editor,
                                                    @NotNull String qualifier) {
    JSReferenceExpression qualified =
      JSChangeUtil.createExpressionPsiWithContext(qualifier + "." + referenceExpression.getText(), referenceExpression,
                                                  JSReferenceExpression.class);
    return qualified == null ? referenceExpression : referenceExpression.replace(qualified);
  }
}

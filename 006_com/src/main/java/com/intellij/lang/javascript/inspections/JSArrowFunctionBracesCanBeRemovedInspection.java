package com.intellij.lang.javascript.inspections;

import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import org.jetbrains.annotations.Nullable;

/** Arrow function bodies in braces that could be a single expression. */
public final class JSArrowFunctionBracesCanBeRemovedInspection {
  private JSArrowFunctionBracesCanBeRemovedInspection() {
  }

  /** The returned expression of a body that holds nothing but one return statement with a value, or null. */
  @Nullable
  public static JSExpression getSingleExpression(@Nullable JSBlockStatement body) {
    if (body == null) return null;
    JSStatement[] statements = body.getStatements();
    if (statements.length != 1 || !(statements[0] instanceof JSReturnStatement)) return null;
    return ((JSReturnStatement)statements[0]).getExpression();
  }
}

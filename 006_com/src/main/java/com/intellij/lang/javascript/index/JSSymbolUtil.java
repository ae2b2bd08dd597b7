package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;

import org.jetbrains.annotations.NotNull;

/** Rules over the names that the indexes record. */
public final class JSSymbolUtil {
  private JSSymbolUtil() {
  }

  /** Whether the reference is a plain dotted name, "a.b.c": every qualifier is itself a reference, down to an unqualified one. */
  public static boolean isAccurateReferenceExpression(@NotNull JSReferenceExpression expression) {
    JSExpression qualifier = expression.getQualifier();
    while (qualifier instanceof JSReferenceExpression) {
      qualifier = ((JSReferenceExpression)qualifier).getQualifier();
    }
    return qualifier == null;
  }
}

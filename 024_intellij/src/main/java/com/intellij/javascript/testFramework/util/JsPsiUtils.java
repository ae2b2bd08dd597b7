package com.intellij.javascript.testFramework.util;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** PSI helpers of the test name patterns. */
public final class JsPsiUtils {
  private JsPsiUtils() {
  }

  /** The initializer of the variable the reference resolves to; null when it names no variable or the variable has none. */
  public static @Nullable JSExpression extractInitExpression(@NotNull JSReferenceExpression reference) {
    PsiElement resolved = reference.resolve();
    return resolved instanceof JSVariable ? ((JSVariable)resolved).getInitializer() : null;
  }
}

package com.intellij.lang.javascript.psi.literal;

import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;

import org.jetbrains.annotations.NotNull;

/**
 * Turns a string literal passed to a call into implicit elements of the index, for the framework
 * that knows the called method.
 */
public interface JSLiteralImplicitElementProvider {
  void fillIndexingData(@NotNull JSLiteralExpression argument,
                        @NotNull JSCallExpression callExpression,
                        @NotNull JSElementIndexingData outIndexingData);
}

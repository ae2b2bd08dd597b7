/*
 * Include-class statement node that exposes its expression children as a list declared non-null.
 */
package com.intellij.lang.puppet.psi;

import java.util.List;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface PsiPuppetIncludeClassStatement extends PsiElement {
  @NotNull List<PsiPuppetExpression> getExpressionList();
}

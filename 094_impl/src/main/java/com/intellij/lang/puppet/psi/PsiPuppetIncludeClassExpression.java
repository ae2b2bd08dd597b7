/*
 * Include-class expression node whose resource-like class declaration block child may be absent,
 * in which case the getter returns null.
 */
package com.intellij.lang.puppet.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface PsiPuppetIncludeClassExpression extends PsiElement {
  @Nullable PsiPuppetResourceLikeClassDeclarationBlock getResourceLikeClassDeclarationBlock();
}

/*
 * Resource declaration node whose braced contents block and expression are both declared non-null,
 * so callers need no null checks.
 */
package com.intellij.lang.puppet.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface PsiPuppetResourceDeclaration extends PsiElement {
  @NotNull PsiPuppetBracedResourceByClassnameContentsBlock getBracedResourceByClassnameContentsBlock();

  @NotNull PsiPuppetExpression getExpression();
}

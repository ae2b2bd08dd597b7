package com.intellij.lang.ruby.rbs.psi;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RbsQualifiedNameElement extends PsiElement {
  /**
   * The name as written, without the spaces and comments inside it.
   */
  @NotNull String getStrippedText();

  @Nullable PsiElement getNameIdentifier();

  @Nullable RbsNamespace getNamespace();
}

package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A meta property such as {@code import.meta}.
 */
public interface Es6MetaProperty extends JSExpression {
  enum Kind {
    ImportMeta
  }

  @NotNull Kind getKind();

  /** The property name after the dot. */
  @Nullable PsiElement getNameIdentifier();
}

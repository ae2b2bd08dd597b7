package com.intellij.lang.ruby.rbs.psi;

import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RbsMethodType extends RbsMethodTypeElement {
  /**
   * One entry per type parameter of the method type, null where a parameter has no name.
   */
  @NotNull List<@Nullable PsiElement> getTypeParamIdentifiers();
}

/*
 * Simple type PSI with a nullable keyword token and an optional flag.
 */
package com.intellij.lang.ruby.rbs.psi;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

public interface RbsSimpleType extends RbsType {
  @Nullable PsiElement getKeyword();

  boolean isOptional();
}

/*
 * Superclass PSI exposing the named class, which may be null.
 */
package com.intellij.lang.ruby.rbs.psi;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

public interface RbsSuperClassElement extends PsiElement {
  @Nullable RbsClassName getClassName();
}

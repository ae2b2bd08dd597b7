/*
 * Module self-type PSI: a required qualified name and its list of type argument elements.
 */
package com.intellij.lang.ruby.rbs.psi;

import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface RbsModuleSelfType extends PsiElement {
  @NotNull RbsQualifiedName getQualifiedName();

  @NotNull List<RbsTypeElement> getTypeListElements();
}

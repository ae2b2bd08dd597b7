package com.intellij.lang.ruby.rbs.psi;

import com.intellij.psi.PsiElement;

/**
 * PSI of a method declaration, the element that declares a method's type variables.
 */
public interface RbsMethodDeclarationElement extends PsiElement {
}

package com.intellij.lang.ruby.rbs.psi;

import com.intellij.psi.PsiElement;

/**
 * PSI of a statement in a class or module body.
 */
public interface RbsClassStatementElement extends RbsClassStatement, PsiElement {
}

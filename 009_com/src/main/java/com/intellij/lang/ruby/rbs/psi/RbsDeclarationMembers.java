package com.intellij.lang.ruby.rbs.psi;

import com.intellij.psi.PsiElement;

/**
 * The body of a class, module or interface, holding its members.
 */
public interface RbsDeclarationMembers extends PsiElement {
}

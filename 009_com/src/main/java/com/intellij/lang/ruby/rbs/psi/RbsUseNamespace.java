package com.intellij.lang.ruby.rbs.psi;

import com.intellij.psi.PsiElement;

/**
 * Use namespace PSI, a PsiElement with no extra members.
 */
public interface RbsUseNamespace extends PsiElement {
}

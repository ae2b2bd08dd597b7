/*
 * Use alias PSI, a PsiElement with no extra members.
 */
package com.intellij.lang.ruby.rbs.psi;

import com.intellij.psi.PsiElement;

public interface RbsUseAlias extends PsiElement {
}

package com.intellij.lang.ruby.rbs.psi;

import com.intellij.psi.PsiElement;

/**
 * A declaration whose body holds members directly.
 */
public interface RbsDeclarationRestrictedMembersOwner extends PsiElement {
}

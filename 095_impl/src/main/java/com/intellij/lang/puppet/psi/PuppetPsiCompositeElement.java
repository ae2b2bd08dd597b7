/*
 * Shared base interface for Puppet node types such as PuppetResource; it adds nothing to
 * PsiElement.
 */
package com.intellij.lang.puppet.psi;

import com.intellij.psi.PsiElement;

public interface PuppetPsiCompositeElement extends PsiElement {
}

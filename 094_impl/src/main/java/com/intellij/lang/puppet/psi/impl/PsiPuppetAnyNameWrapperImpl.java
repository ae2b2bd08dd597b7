/*
 * Wraps a parsed name-wrapper AST node and routes visitors to the name-wrapper category method.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetAnyNameWrapper;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PsiPuppetAnyNameWrapperImpl extends PuppetCompositePsiElementBase implements PsiPuppetAnyNameWrapper {
  public PsiPuppetAnyNameWrapperImpl(@NotNull ASTNode node) {
    super(node);
  }

  /**
   * Calls visitAnyNameWrapper directly, skipping any more specific wrapper method.
   */
  public void accept(@NotNull PsiPuppetVisitor visitor) {
    visitor.visitAnyNameWrapper(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // The instanceof test selects the typed overload for Puppet visitors; every other visitor gets
    // the inherited accept.
    if (visitor instanceof PsiPuppetVisitor) accept((PsiPuppetVisitor)visitor);
    else super.accept(visitor);
  }
}

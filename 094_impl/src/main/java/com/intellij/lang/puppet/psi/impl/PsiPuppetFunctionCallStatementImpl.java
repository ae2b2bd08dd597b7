/*
 * Gives a parsed Puppet function call statement its PSI behaviour: it sends visitors to the visit
 * method for call statements and exposes the called name as a child element.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetFunctionCallStatement;
import com.intellij.lang.puppet.psi.PsiPuppetRegularNameWrapper;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public class PsiPuppetFunctionCallStatementImpl extends PuppetCompositePsiElementBase implements PsiPuppetFunctionCallStatement {
  public PsiPuppetFunctionCallStatementImpl(final ASTNode node) {
    super(node);
  }

  public void accept(@NotNull PsiPuppetVisitor visitor) {
    visitor.visitFunctionCallStatement(this);
  }

  /**
   * This is the generic entry point. A Puppet visitor is re-dispatched to the typed overload so
   * that visitFunctionCallStatement runs, and any other visitor gets the superclass handling.
   */
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PsiPuppetVisitor) {
      accept((PsiPuppetVisitor) visitor);
    }
    else {
      super.accept(visitor);
    }
  }

  @NotNull
  public PsiPuppetRegularNameWrapper getRegularNameWrapper() {
    // Only the first direct child wrapper is used. notNullChild stands behind the @NotNull
    // contract.
    return notNullChild(PsiTreeUtil.getChildOfType(this, PsiPuppetRegularNameWrapper.class));
  }
}

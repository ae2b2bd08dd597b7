/*
 * Represents a chain of hash or array accesses as an expression, because it extends the expression
 * implementation. It pairs one variable wrapper with a list of index children, and visitors are
 * routed to visitHashArrayAccesses.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetHashArrayAccesses;
import com.intellij.lang.puppet.psi.PsiPuppetHashArrayIndex;
import com.intellij.lang.puppet.psi.PsiPuppetVarWrapper;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PsiPuppetHashArrayAccessesImpl extends PsiPuppetExpressionImpl implements PsiPuppetHashArrayAccesses {
  public PsiPuppetHashArrayAccessesImpl(final ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PsiPuppetVisitor visitor) {
    visitor.visitHashArrayAccesses(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Overrides the expression superclass dispatch, so a Puppet visitor gets
    // visitHashArrayAccesses rather than the generic expression callback.
    if (visitor instanceof PsiPuppetVisitor) {
      accept((PsiPuppetVisitor) visitor);
    }
    else {
      super.accept(visitor);
    }
  }

  @NotNull
  public List<PsiPuppetHashArrayIndex> getHashArrayIndexList() {
    // Unlike the single-access element, this returns every direct index child in source order, and
    // an empty list when there are none.
    return PsiTreeUtil.getChildrenOfTypeAsList(this, PsiPuppetHashArrayIndex.class);
  }

  @NotNull
  public PsiPuppetVarWrapper getVarWrapper() {
    // The variable being indexed, taken as the first direct wrapper child. notNullChild stands
    // behind the @NotNull contract.
    return notNullChild(PsiTreeUtil.getChildOfType(this, PsiPuppetVarWrapper.class));
  }
}

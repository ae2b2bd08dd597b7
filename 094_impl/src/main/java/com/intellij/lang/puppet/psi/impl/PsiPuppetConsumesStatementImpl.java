/*
 * Represents a consumes statement node, which is treated as an expression. Its children are any
 * number of name wrappers plus an optional braced argument list, and Puppet visitors are routed to
 * a consumes-specific callback.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetAnyNameWrapper;
import com.intellij.lang.puppet.psi.PsiPuppetBracedAnyArgumentsListBlock;
import com.intellij.lang.puppet.psi.PsiPuppetConsumesStatement;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiPuppetConsumesStatementImpl extends PsiPuppetExpressionImpl implements PsiPuppetConsumesStatement {
  public PsiPuppetConsumesStatementImpl(ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PsiPuppetVisitor visitor) {
    visitor.visitConsumesStatement(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Non-Puppet visitors fall through to the expression superclass's accept.
    if (visitor instanceof PsiPuppetVisitor) {
      accept((PsiPuppetVisitor)visitor);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  @NotNull
  public List<PsiPuppetAnyNameWrapper> getAnyNameWrapperList() {
    // Collects direct children only, in source order, and yields an empty list when there are
    // none.
    List<PsiPuppetAnyNameWrapper> result = PsiTreeUtil.getChildrenOfTypeAsList(this, PsiPuppetAnyNameWrapper.class);
    return result;
  }

  @Override
  @Nullable
  public PsiPuppetBracedAnyArgumentsListBlock getBracedAnyArgumentsListBlock() {
    // First direct braced argument block, or null when the statement has none.
    return PsiTreeUtil.getChildOfType(this, PsiPuppetBracedAnyArgumentsListBlock.class);
  }
}

/*
 * Wraps a parsed conditional branch node. It exposes the branch's condition expression and its
 * optional braced statement block as typed children, and routes Puppet visitors to a
 * branch-specific callback.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetBracedStatementsBlock;
import com.intellij.lang.puppet.psi.PsiPuppetConditionalBranch;
import com.intellij.lang.puppet.psi.PsiPuppetExpression;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiPuppetConditionalBranchImpl extends PuppetCompositePsiElementBase implements PsiPuppetConditionalBranch {
  public PsiPuppetConditionalBranchImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull PsiPuppetVisitor visitor) {
    visitor.visitConditionalBranch(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Puppet visitors get the typed visitConditionalBranch callback, while any other platform
    // visitor falls back to the inherited generic handling.
    if (visitor instanceof PsiPuppetVisitor) {
      accept((PsiPuppetVisitor)visitor);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  @Nullable
  public PsiPuppetBracedStatementsBlock getBracedStatementsBlock() {
    // Returns the first direct child of that type, or null when the branch has no braced block.
    return PsiTreeUtil.getChildOfType(this, PsiPuppetBracedStatementsBlock.class);
  }

  @Override
  @NotNull
  public PsiPuppetExpression getExpression() {
    // The raw lookup can return null, so its result passes through the inherited notNullChild
    // before being returned under the not-null contract.
    PsiPuppetExpression result = notNullChild(PsiTreeUtil.getChildOfType(this, PsiPuppetExpression.class));
    return result;
  }
}

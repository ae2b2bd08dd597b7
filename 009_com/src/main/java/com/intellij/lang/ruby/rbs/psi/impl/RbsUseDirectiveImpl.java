/*
 * Models a use directive as a node that holds its clauses as direct children. getUseClauseList
 * gathers them in source order on each call, and accept dispatches the language's generated
 * visitors to visitUseDirective.
 */
package com.intellij.lang.ruby.rbs.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ruby.rbs.psi.RbsPsiVisitorGenerated;
import com.intellij.lang.ruby.rbs.psi.RbsUseClause;
import com.intellij.lang.ruby.rbs.psi.RbsUseDirective;
import com.intellij.lang.ruby.rbs.psi.mixin.RbsCompositeElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RbsUseDirectiveImpl extends RbsCompositeElement implements RbsUseDirective {
  public RbsUseDirectiveImpl(@NotNull final ASTNode node) {
    super(node);
  }

  public void accept(@NotNull RbsPsiVisitorGenerated visitor) {
    visitor.visitUseDirective(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof RbsPsiVisitorGenerated) {
      accept((RbsPsiVisitorGenerated)visitor);
    } else {
      super.accept(visitor);
    }
  }

  @Override
  @NotNull
  public List<RbsUseClause> getUseClauseList() {
    // Yields an empty list, not null, when the directive has no clause children, and only
    // immediate children count.
    List<RbsUseClause> value = PsiTreeUtil.getChildrenOfTypeAsList(this, RbsUseClause.class);
    return value;
  }

}

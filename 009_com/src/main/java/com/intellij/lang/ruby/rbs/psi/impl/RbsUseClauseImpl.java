/*
 * Presents one use-clause node, read through three nullable getters that each take the first
 * direct child of their type. accept sends the language's own visitors to visitUseClause and all
 * others to the inherited handling.
 */
package com.intellij.lang.ruby.rbs.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ruby.rbs.psi.RbsPsiVisitorGenerated;
import com.intellij.lang.ruby.rbs.psi.RbsUseAlias;
import com.intellij.lang.ruby.rbs.psi.RbsUseClause;
import com.intellij.lang.ruby.rbs.psi.RbsUseNamespace;
import com.intellij.lang.ruby.rbs.psi.RbsUseNamespaceWildcard;
import com.intellij.lang.ruby.rbs.psi.mixin.RbsCompositeElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RbsUseClauseImpl extends RbsCompositeElement implements RbsUseClause {
  public RbsUseClauseImpl(@NotNull final ASTNode node) {
    super(node);
  }

  public void accept(@NotNull RbsPsiVisitorGenerated visitor) {
    visitor.visitUseClause(this);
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
  @Nullable
  public RbsUseAlias getUseAlias() {
    // Returns null when no alias child exists, so callers must check before use. If several were
    // present, only the first would be returned.
    return PsiTreeUtil.getChildOfType(this, RbsUseAlias.class);
  }

  @Override
  @Nullable
  public RbsUseNamespace getUseNamespace() {
    return PsiTreeUtil.getChildOfType(this, RbsUseNamespace.class);
  }

  @Override
  @Nullable
  public RbsUseNamespaceWildcard getUseNamespaceWildcard() {
    // Like the other getters, this scans the children on every call rather than storing a result.
    return PsiTreeUtil.getChildOfType(this, RbsUseNamespaceWildcard.class);
  }

}

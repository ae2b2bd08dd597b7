/*
 * PSI node for a relationship: an edge between a required left side and an optional right side.
 * Getters look up direct children by PSI class, and accept routes Puppet visitors to
 * visitRelationship.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PuppetEdge;
import com.intellij.lang.puppet.psi.PuppetRelationship;
import com.intellij.lang.puppet.psi.PuppetRelationshipLeftSide;
import com.intellij.lang.puppet.psi.PuppetRelationshipRightSide;
import com.intellij.lang.puppet.psi.PuppetVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PuppetRelationshipImpl extends PuppetPsiCompositeElementImpl implements PuppetRelationship {
  public PuppetRelationshipImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PuppetVisitor) ((PuppetVisitor)visitor).visitRelationship(this);
    else super.accept(visitor);
  }

  /**
   * findNotNullChildByClass fails instead of returning null when no PuppetEdge child exists, so
   * callers can rely on a non-null result for trees where the parser built one.
   */
  @NotNull
  public PuppetEdge getEdge() {
    return findNotNullChildByClass(PuppetEdge.class);
  }

  @NotNull
  public PuppetRelationshipLeftSide getRelationshipLeftSide() {
    return findNotNullChildByClass(PuppetRelationshipLeftSide.class);
  }

  /**
   * Returns null when no right-side child was parsed, so callers must check before descending into
   * it.
   */
  @Nullable
  public PuppetRelationshipRightSide getRelationshipRightSide() {
    return findChildByClass(PuppetRelationshipRightSide.class);
  }

}

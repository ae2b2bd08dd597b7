/*
 * PSI node for the left operand of a relationship. It may hold a case statement, collection,
 * expression, resource or resource reference. Each getter returns the first direct child of its
 * class or null, and accept routes Puppet visitors to visitRelationshipLeftSide.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PuppetCaseStatement;
import com.intellij.lang.puppet.psi.PuppetCollection;
import com.intellij.lang.puppet.psi.PuppetExpression;
import com.intellij.lang.puppet.psi.PuppetRelationshipLeftSide;
import com.intellij.lang.puppet.psi.PuppetResource;
import com.intellij.lang.puppet.psi.PuppetResourceReference;
import com.intellij.lang.puppet.psi.PuppetVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PuppetRelationshipLeftSideImpl extends PuppetPsiCompositeElementImpl implements PuppetRelationshipLeftSide {
  public PuppetRelationshipLeftSideImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PuppetVisitor) ((PuppetVisitor)visitor).visitRelationshipLeftSide(this);
    else super.accept(visitor);
  }

  /**
   * Each getter searches direct children only, not deeper descendants. A case statement nested
   * inside an expression child would not be found here.
   */
  @Nullable
  public PuppetCaseStatement getCaseStatement() {
    return findChildByClass(PuppetCaseStatement.class);
  }

  @Nullable
  public PuppetCollection getCollection() {
    return findChildByClass(PuppetCollection.class);
  }

  /**
   * If several expression children exist, only the first one in source order is returned.
   */
  @Nullable
  public PuppetExpression getExpression() {
    return findChildByClass(PuppetExpression.class);
  }

  @Nullable
  public PuppetResource getResource() {
    return findChildByClass(PuppetResource.class);
  }

  @Nullable
  public PuppetResourceReference getResourceReference() {
    return findChildByClass(PuppetResourceReference.class);
  }

}

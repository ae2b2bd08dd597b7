/*
 * PSI node for the right operand of a relationship, with the same optional parts as the left side
 * plus a nested relationship. That nested relationship lets a chain of relationships continue
 * through its right side. Each getter returns the first direct child of its class or null, and
 * accept routes Puppet visitors to visitRelationshipRightSide.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PuppetCaseStatement;
import com.intellij.lang.puppet.psi.PuppetCollection;
import com.intellij.lang.puppet.psi.PuppetExpression;
import com.intellij.lang.puppet.psi.PuppetRelationship;
import com.intellij.lang.puppet.psi.PuppetRelationshipRightSide;
import com.intellij.lang.puppet.psi.PuppetResource;
import com.intellij.lang.puppet.psi.PuppetResourceReference;
import com.intellij.lang.puppet.psi.PuppetVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PuppetRelationshipRightSideImpl extends PuppetPsiCompositeElementImpl implements PuppetRelationshipRightSide {
  public PuppetRelationshipRightSideImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PuppetVisitor) ((PuppetVisitor)visitor).visitRelationshipRightSide(this);
    else super.accept(visitor);
  }

  /**
   * Like every getter here, this returns null rather than throwing when no child of this class
   * exists.
   */
  @Nullable
  public PuppetCaseStatement getCaseStatement() {
    return findChildByClass(PuppetCaseStatement.class);
  }

  @Nullable
  public PuppetCollection getCollection() {
    return findChildByClass(PuppetCollection.class);
  }

  @Nullable
  public PuppetExpression getExpression() {
    return findChildByClass(PuppetExpression.class);
  }

  /**
   * A nested relationship makes the tree recursive. To reach the end of a chain, repeatedly call
   * getRelationshipRightSide and then getRelationship, stopping when either returns null.
   */
  @Nullable
  public PuppetRelationship getRelationship() {
    return findChildByClass(PuppetRelationship.class);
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

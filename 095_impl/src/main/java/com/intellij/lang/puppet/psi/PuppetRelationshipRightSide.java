/*
 * Right side of a relationship: like the left side, but it can also hold a further
 * PuppetRelationship, so relationships nest to the right; each absent kind returns null.
 */
package com.intellij.lang.puppet.psi;

import org.jetbrains.annotations.Nullable;

public interface PuppetRelationshipRightSide extends PuppetPsiCompositeElement {
  @Nullable PuppetCaseStatement getCaseStatement();

  @Nullable PuppetCollection getCollection();

  @Nullable PuppetExpression getExpression();

  @Nullable PuppetRelationship getRelationship();

  @Nullable PuppetResource getResource();

  @Nullable PuppetResourceReference getResourceReference();
}

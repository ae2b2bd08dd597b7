/*
 * Left side of a relationship, with one getter per possible child kind, each returning null when
 * that kind is not present.
 */
package com.intellij.lang.puppet.psi;

import org.jetbrains.annotations.Nullable;

public interface PuppetRelationshipLeftSide extends PuppetPsiCompositeElement {
  @Nullable PuppetCaseStatement getCaseStatement();

  @Nullable PuppetCollection getCollection();

  @Nullable PuppetExpression getExpression();

  @Nullable PuppetResource getResource();

  @Nullable PuppetResourceReference getResourceReference();
}

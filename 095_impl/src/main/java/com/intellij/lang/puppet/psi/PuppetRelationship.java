/*
 * Relationship node: the getters for the left side and the edge are declared non-null, while the
 * right side may be null when missing.
 */
package com.intellij.lang.puppet.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PuppetRelationship extends PuppetPsiCompositeElement {
  @NotNull PuppetEdge getEdge();

  @NotNull PuppetRelationshipLeftSide getRelationshipLeftSide();

  @Nullable PuppetRelationshipRightSide getRelationshipRightSide();
}

/*
 * Visitor with one method per Puppet node interface, and each method here forwards directly to
 * visitElement. All nodes therefore share one fallback, and a subclass overrides just the kinds it
 * handles. Unlike PsiPuppetVisitor, it has no intermediate category methods, so overriding one
 * method affects exactly one node kind.
 */
package com.intellij.lang.puppet.psi;

import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;

public class PuppetVisitor extends PsiElementVisitor {
  public void visitRegExp(@NotNull PuppetRegExp o) {
    visitElement(o);
  }

  public void visitRelationship(@NotNull PuppetRelationship o) {
    visitElement(o);
  }

  public void visitRelationshipLeftSide(@NotNull PuppetRelationshipLeftSide o) {
    visitElement(o);
  }

  public void visitRelationshipRightSide(@NotNull PuppetRelationshipRightSide o) {
    visitElement(o);
  }

  public void visitResource(@NotNull PuppetResource o) {
    visitElement(o);
  }

  public void visitResourceName(@NotNull PuppetResourceName o) {
    visitElement(o);
  }

  public void visitResourceParameter(@NotNull PuppetResourceParameter o) {
    visitElement(o);
  }

  public void visitSelectorHand(@NotNull PuppetSelectorHand o) {
    visitElement(o);
  }

  public void visitSelectorValue(@NotNull PuppetSelectorValue o) {
    visitElement(o);
  }

  public void visitUnlessStatement(@NotNull PuppetUnlessStatement o) {
    visitElement(o);
  }
}

/*
 * PSI node for a chunk in Drools source with no child accessors; it only routes visitors, sending
 * Drools visitors to visitChunk.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsChunk;
import com.intellij.plugins.drools.lang.psi.DroolsVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class DroolsChunkImpl extends DroolsPsiCompositeElementImpl implements DroolsChunk {
  public DroolsChunkImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull DroolsVisitor visitor) {
    visitor.visitChunk(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // The instanceof check guards the cast, so a visitor without the Drools callbacks falls back
    // to the superclass accept.
    if (visitor instanceof DroolsVisitor) {
      accept((DroolsVisitor)visitor);
    }
    else {
      super.accept(visitor);
    }
  }
}

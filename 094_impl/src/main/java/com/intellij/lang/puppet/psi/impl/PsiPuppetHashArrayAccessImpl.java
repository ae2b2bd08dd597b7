/*
 * Represents a single hash or array access that pairs a variable wrapper with one index child.
 * Both getters promise non-null results, and Puppet visitors reach visitHashArrayAccess.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PsiPuppetHashArrayAccess;
import com.intellij.lang.puppet.psi.PsiPuppetHashArrayIndex;
import com.intellij.lang.puppet.psi.PsiPuppetVarWrapper;
import com.intellij.lang.puppet.psi.PsiPuppetVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public class PsiPuppetHashArrayAccessImpl extends PuppetCompositePsiElementBase implements PsiPuppetHashArrayAccess {
  public PsiPuppetHashArrayAccessImpl(final ASTNode node) {
    super(node);
  }

  public void accept(@NotNull PsiPuppetVisitor visitor) {
    visitor.visitHashArrayAccess(this);
  }

  /**
   * Non-Puppet visitors fall through to the superclass, so only PsiPuppetVisitor implementations
   * see the access-specific callback.
   */
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PsiPuppetVisitor) {
      accept((PsiPuppetVisitor) visitor);
    }
    else {
      super.accept(visitor);
    }
  }

  @NotNull
  public PsiPuppetHashArrayIndex getHashArrayIndex() {
    // Takes the first direct index child only. notNullChild backs the @NotNull promise when the
    // child is missing.
    return notNullChild(PsiTreeUtil.getChildOfType(this, PsiPuppetHashArrayIndex.class));
  }

  @NotNull
  public PsiPuppetVarWrapper getVarWrapper() {
    // The accessed variable is the first direct PsiPuppetVarWrapper child, also routed through
    // notNullChild.
    return notNullChild(PsiTreeUtil.getChildOfType(this, PsiPuppetVarWrapper.class));
  }
}

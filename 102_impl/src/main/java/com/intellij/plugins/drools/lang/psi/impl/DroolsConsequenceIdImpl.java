/*
 * PSI node for a consequence id that wraps a DroolsNameId child. A DroolsVisitor reaches
 * visitConsequenceId and other visitors the superclass accept.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsConsequenceId;
import com.intellij.plugins.drools.lang.psi.DroolsNameId;
import com.intellij.plugins.drools.lang.psi.DroolsVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class DroolsConsequenceIdImpl extends DroolsPsiCompositeElementImpl implements DroolsConsequenceId {
  public DroolsConsequenceIdImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull DroolsVisitor visitor) {
    visitor.visitConsequenceId(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof DroolsVisitor) {
      accept((DroolsVisitor)visitor);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  @NotNull
  public DroolsNameId getNameId() {
    // The not-null lookup backs the @NotNull return. Only the first direct DroolsNameId child is
    // returned.
    DroolsNameId droolsNameId = findNotNullChildByClass(DroolsNameId.class);
    return droolsNameId;
  }
}

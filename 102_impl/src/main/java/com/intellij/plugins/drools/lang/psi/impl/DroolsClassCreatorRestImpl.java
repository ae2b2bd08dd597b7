/*
 * PSI node for the rest of a class-creation construct, whose one accessor returns its arguments
 * child. A DroolsVisitor is routed to visitClassCreatorRest and other visitors to the superclass
 * accept.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsArguments;
import com.intellij.plugins.drools.lang.psi.DroolsClassCreatorRest;
import com.intellij.plugins.drools.lang.psi.DroolsVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class DroolsClassCreatorRestImpl extends DroolsPsiCompositeElementImpl implements DroolsClassCreatorRest {
  public DroolsClassCreatorRestImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull DroolsVisitor visitor) {
    visitor.visitClassCreatorRest(this);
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
  public DroolsArguments getArguments() {
    // The not-null lookup keeps the @NotNull return contract. Only the first direct
    // DroolsArguments child is returned, and any later ones are ignored.
    DroolsArguments droolsArguments = findNotNullChildByClass(DroolsArguments.class);
    return droolsArguments;
  }
}

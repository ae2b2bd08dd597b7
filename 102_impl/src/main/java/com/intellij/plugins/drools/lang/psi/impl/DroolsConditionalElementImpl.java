/*
 * PSI node for a conditional element that exposes its DroolsLhsPatternBind children as a list. A
 * DroolsVisitor is sent to visitConditionalElement; all other visitors fall back to the superclass
 * accept.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsConditionalElement;
import com.intellij.plugins.drools.lang.psi.DroolsLhsPatternBind;
import com.intellij.plugins.drools.lang.psi.DroolsVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DroolsConditionalElementImpl extends DroolsPsiCompositeElementImpl implements DroolsConditionalElement {
  public DroolsConditionalElementImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull DroolsVisitor visitor) {
    visitor.visitConditionalElement(this);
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
  public List<DroolsLhsPatternBind> getLhsPatternBindList() {
    // Direct children only, in source order, so binds nested deeper inside a child are not
    // included. An element with none yields an empty list rather than null.
    List<DroolsLhsPatternBind> children = PsiTreeUtil.getChildrenOfTypeAsList(this, DroolsLhsPatternBind.class);
    return children;
  }
}

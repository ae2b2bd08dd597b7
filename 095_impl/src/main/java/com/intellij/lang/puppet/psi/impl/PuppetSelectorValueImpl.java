/*
 * PSI node for one case of a selector. It has a required match side plus a result that may be an
 * array, boolean, expression, function call, regular expression, resource reference or nested
 * selector. Optional parts are looked up as the first direct child of each class and are null if
 * absent, while getSelectorHand insists on its child. accept routes Puppet visitors to
 * visitSelectorValue.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PuppetArray;
import com.intellij.lang.puppet.psi.PuppetBooleanValue;
import com.intellij.lang.puppet.psi.PuppetExpression;
import com.intellij.lang.puppet.psi.PuppetFunctionStatement;
import com.intellij.lang.puppet.psi.PuppetRegExp;
import com.intellij.lang.puppet.psi.PuppetResourceReference;
import com.intellij.lang.puppet.psi.PuppetSelector;
import com.intellij.lang.puppet.psi.PuppetSelectorHand;
import com.intellij.lang.puppet.psi.PuppetSelectorValue;
import com.intellij.lang.puppet.psi.PuppetVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PuppetSelectorValueImpl extends PuppetPsiCompositeElementImpl implements PuppetSelectorValue {
  public PuppetSelectorValueImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PuppetVisitor) ((PuppetVisitor)visitor).visitSelectorValue(this);
    else super.accept(visitor);
  }

  /**
   * findChildByClass searches direct children only, so values wrapped inside another child node
   * are not found by these getters.
   */
  @Nullable
  public PuppetArray getArray() {
    return findChildByClass(PuppetArray.class);
  }

  @Nullable
  public PuppetBooleanValue getBooleanValue() {
    return findChildByClass(PuppetBooleanValue.class);
  }

  @Nullable
  public PuppetExpression getExpression() {
    return findChildByClass(PuppetExpression.class);
  }

  @Nullable
  public PuppetFunctionStatement getFunctionStatement() {
    return findChildByClass(PuppetFunctionStatement.class);
  }

  @Nullable
  public PuppetRegExp getRegExp() {
    return findChildByClass(PuppetRegExp.class);
  }

  @Nullable
  public PuppetResourceReference getResourceReference() {
    return findChildByClass(PuppetResourceReference.class);
  }

  /**
   * A nested selector child lets a selector case yield another selector, so code walking this tree
   * must handle recursion.
   */
  @Nullable
  public PuppetSelector getSelector() {
    return findChildByClass(PuppetSelector.class);
  }

  /**
   * Unlike every other getter in this class, this one fails rather than returning null when no
   * selector-hand child exists.
   */
  @NotNull
  public PuppetSelectorHand getSelectorHand() {
    return findNotNullChildByClass(PuppetSelectorHand.class);
  }

}

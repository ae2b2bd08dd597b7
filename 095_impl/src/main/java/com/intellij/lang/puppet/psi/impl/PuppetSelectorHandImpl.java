/*
 * PSI node for the match side of a selector case, holding a boolean value, an expression or a
 * regular expression. Each getter returns the first direct child of its class or null, and accept
 * routes Puppet visitors to visitSelectorHand.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PuppetBooleanValue;
import com.intellij.lang.puppet.psi.PuppetExpression;
import com.intellij.lang.puppet.psi.PuppetRegExp;
import com.intellij.lang.puppet.psi.PuppetSelectorHand;
import com.intellij.lang.puppet.psi.PuppetVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PuppetSelectorHandImpl extends PuppetPsiCompositeElementImpl implements PuppetSelectorHand {
  public PuppetSelectorHandImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PuppetVisitor) ((PuppetVisitor)visitor).visitSelectorHand(this);
    else super.accept(visitor);
  }

  /**
   * Any of the three getters may return null, and none throws on an absent child. Callers test
   * each one to learn which form of match the node holds.
   */
  @Nullable
  public PuppetBooleanValue getBooleanValue() {
    return findChildByClass(PuppetBooleanValue.class);
  }

  @Nullable
  public PuppetExpression getExpression() {
    return findChildByClass(PuppetExpression.class);
  }

  @Nullable
  public PuppetRegExp getRegExp() {
    return findChildByClass(PuppetRegExp.class);
  }

}

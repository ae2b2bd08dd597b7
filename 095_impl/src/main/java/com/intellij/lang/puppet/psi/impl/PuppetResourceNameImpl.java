/*
 * PSI node for a resource title, which may be an array, expression, regular expression, resource
 * reference or selector. Each getter returns the first direct child of that class or null, and
 * accept routes Puppet visitors to visitResourceName.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PuppetArray;
import com.intellij.lang.puppet.psi.PuppetExpression;
import com.intellij.lang.puppet.psi.PuppetRegExp;
import com.intellij.lang.puppet.psi.PuppetResourceName;
import com.intellij.lang.puppet.psi.PuppetResourceReference;
import com.intellij.lang.puppet.psi.PuppetSelector;
import com.intellij.lang.puppet.psi.PuppetVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PuppetResourceNameImpl extends PuppetPsiCompositeElementImpl implements PuppetResourceName {
  public PuppetResourceNameImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PuppetVisitor) ((PuppetVisitor)visitor).visitResourceName(this);
    else super.accept(visitor);
  }

  /**
   * Nothing here enforces that only one of these children is set. Several getters can return
   * non-null on the same node if the parser produced several kinds of child.
   */
  @Nullable
  public PuppetArray getArray() {
    return findChildByClass(PuppetArray.class);
  }

  /**
   * Only direct children are searched, so an expression wrapped inside the array or selector child
   * is reached through that child instead.
   */
  @Nullable
  public PuppetExpression getExpression() {
    return findChildByClass(PuppetExpression.class);
  }

  @Nullable
  public PuppetRegExp getRegExp() {
    return findChildByClass(PuppetRegExp.class);
  }

  @Nullable
  public PuppetResourceReference getResourceReference() {
    return findChildByClass(PuppetResourceReference.class);
  }

  @Nullable
  public PuppetSelector getSelector() {
    return findChildByClass(PuppetSelector.class);
  }

}

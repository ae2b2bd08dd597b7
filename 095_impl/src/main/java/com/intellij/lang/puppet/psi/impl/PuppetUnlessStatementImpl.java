/*
 * PSI node for an unless statement, with its condition expression, body block and optional else-if
 * and else branches. Each getter returns the first direct child of its class or null, and accept
 * routes Puppet visitors to visitUnlessStatement.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PuppetBlock;
import com.intellij.lang.puppet.psi.PuppetElseIfStatement;
import com.intellij.lang.puppet.psi.PuppetElseStatement;
import com.intellij.lang.puppet.psi.PuppetExpression;
import com.intellij.lang.puppet.psi.PuppetUnlessStatement;
import com.intellij.lang.puppet.psi.PuppetVisitor;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PuppetUnlessStatementImpl extends PuppetPsiCompositeElementImpl implements PuppetUnlessStatement {
  public PuppetUnlessStatementImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PuppetVisitor) ((PuppetVisitor)visitor).visitUnlessStatement(this);
    else super.accept(visitor);
  }

  /**
   * Even the body block and the condition are nullable here, so code reading a partly parsed
   * statement must check each result.
   */
  @Nullable
  public PuppetBlock getBlock() {
    return findChildByClass(PuppetBlock.class);
  }

  /**
   * Returns only the first else-if child. Any later direct else-if children cannot be reached
   * through this getter.
   */
  @Nullable
  public PuppetElseIfStatement getElseIfStatement() {
    return findChildByClass(PuppetElseIfStatement.class);
  }

  @Nullable
  public PuppetElseStatement getElseStatement() {
    return findChildByClass(PuppetElseStatement.class);
  }

  @Nullable
  public PuppetExpression getExpression() {
    return findChildByClass(PuppetExpression.class);
  }

}

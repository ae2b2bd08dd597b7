/*
 * Unless statement node; its expression, block, else-if and else children are all optional and
 * return null when missing.
 */
package com.intellij.lang.puppet.psi;

import org.jetbrains.annotations.Nullable;

public interface PuppetUnlessStatement extends PuppetPsiCompositeElement {
  @Nullable PuppetBlock getBlock();

  @Nullable PuppetElseIfStatement getElseIfStatement();

  @Nullable PuppetElseStatement getElseStatement();

  @Nullable PuppetExpression getExpression();
}

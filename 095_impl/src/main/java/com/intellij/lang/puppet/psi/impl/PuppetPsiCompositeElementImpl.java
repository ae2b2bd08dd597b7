/*
 * Base class for the Puppet PSI node classes below. It wraps a parser AST node and exposes that
 * node's element type through getTokenType.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PuppetPsiCompositeElement;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class PuppetPsiCompositeElementImpl extends ASTWrapperPsiElement implements PuppetPsiCompositeElement {
  public PuppetPsiCompositeElementImpl(@NotNull ASTNode node) {
    super(node);
  }

  /**
   * Reads the type straight from the wrapped AST node, so it reflects whatever element type the
   * parser assigned.
   */
  public IElementType getTokenType() {
    return getNode().getElementType();
  }

}

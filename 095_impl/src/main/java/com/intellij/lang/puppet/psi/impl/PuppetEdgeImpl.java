/*
 * Edge implementation over an AST node, created by PuppetTypes.Factory for EDGE nodes; it relies
 * entirely on PuppetPsiCompositeElementImpl.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PuppetEdge;

public class PuppetEdgeImpl extends PuppetPsiCompositeElementImpl implements PuppetEdge {
  public PuppetEdgeImpl(ASTNode node) {
    super(node);
  }
}

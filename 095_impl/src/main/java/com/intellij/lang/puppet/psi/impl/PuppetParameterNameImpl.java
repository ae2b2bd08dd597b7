/*
 * Parameter name implementation, created by PuppetTypes.Factory for PARAMETER_NAME nodes, with no
 * behaviour beyond its superclass.
 */
package com.intellij.lang.puppet.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.puppet.psi.PuppetParameterName;

public class PuppetParameterNameImpl extends PuppetPsiCompositeElementImpl implements PuppetParameterName {
  public PuppetParameterNameImpl(ASTNode node) {
    super(node);
  }
}

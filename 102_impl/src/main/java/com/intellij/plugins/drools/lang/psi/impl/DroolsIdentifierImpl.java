/*
 * Tree element for a Drools identifier; it takes all of its behaviour from the shared composite
 * base.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsIdentifier;

public class DroolsIdentifierImpl extends DroolsPsiCompositeElementImpl implements DroolsIdentifier {
  public DroolsIdentifierImpl(ASTNode node) {
    super(node);
  }
}

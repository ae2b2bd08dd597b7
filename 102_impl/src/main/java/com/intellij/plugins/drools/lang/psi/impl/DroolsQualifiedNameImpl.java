/*
 * Tree element for a Drools qualified name; it adds nothing to the shared composite base.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsQualifiedName;

public class DroolsQualifiedNameImpl extends DroolsPsiCompositeElementImpl implements DroolsQualifiedName {
  public DroolsQualifiedNameImpl(ASTNode node) {
    super(node);
  }
}

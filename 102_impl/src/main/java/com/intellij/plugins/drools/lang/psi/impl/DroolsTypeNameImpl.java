/*
 * Tree element for a Drools type name; its behaviour comes only from the shared composite base.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsTypeName;

public class DroolsTypeNameImpl extends DroolsPsiCompositeElementImpl implements DroolsTypeName {
  public DroolsTypeNameImpl(ASTNode node) {
    super(node);
  }
}

/*
 * Tree element for a Drools name id, with no behaviour beyond the shared composite base.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsNameId;

public class DroolsNameIdImpl extends DroolsPsiCompositeElementImpl implements DroolsNameId {
  public DroolsNameIdImpl(ASTNode node) {
    super(node);
  }
}

/*
 * Tree element for Drools arguments; all of its behaviour comes from the shared composite base.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsArguments;

public class DroolsArgumentsImpl extends DroolsPsiCompositeElementImpl implements DroolsArguments {
  public DroolsArgumentsImpl(ASTNode node) {
    super(node);
  }
}

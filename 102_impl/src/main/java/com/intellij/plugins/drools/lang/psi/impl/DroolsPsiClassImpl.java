package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the Drools nodes that declare a type.
 */
public class DroolsPsiClassImpl extends DroolsPsiCompositeElementImpl {
  public DroolsPsiClassImpl(@NotNull ASTNode node) {
    super(node);
  }
}

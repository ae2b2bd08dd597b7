package com.intellij.lang.puppet.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the Puppet syntax-tree nodes that are not kept in stubs.
 */
public class PuppetCompositePsiElementBase extends ASTWrapperPsiElement {
  public PuppetCompositePsiElementBase(@NotNull ASTNode node) {
    super(node);
  }
}

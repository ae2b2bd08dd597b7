package com.intellij.lang.ruby.rbs.psi.mixin;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the RBS PSI elements without stubs.
 */
public class RbsCompositeElement extends ASTWrapperPsiElement {
  public RbsCompositeElement(@NotNull ASTNode node) {
    super(node);
  }
}

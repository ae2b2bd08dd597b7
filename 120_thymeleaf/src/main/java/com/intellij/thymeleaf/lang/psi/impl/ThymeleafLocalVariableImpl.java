package com.intellij.thymeleaf.lang.psi.impl;

import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the nodes that declare a local variable of a Thymeleaf expression.
 */
public class ThymeleafLocalVariableImpl extends ThymeleafPsiCompositeElementImpl {
  public ThymeleafLocalVariableImpl(@NotNull ASTNode node) {
    super(node);
  }
}

package com.intellij.spring.el.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.spring.el.psi.SpringELExpression;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the SpEL tree's expression elements, each built on its syntax node.
 */
public class SpringELExpressionImpl extends ASTWrapperPsiElement implements SpringELExpression {
  public SpringELExpressionImpl(@NotNull ASTNode node) {
    super(node);
  }
}

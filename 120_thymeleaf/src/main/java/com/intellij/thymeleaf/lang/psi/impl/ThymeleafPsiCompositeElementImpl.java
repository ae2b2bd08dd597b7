package com.intellij.thymeleaf.lang.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the composite nodes of the Thymeleaf expression PSI.
 */
public class ThymeleafPsiCompositeElementImpl extends ASTWrapperPsiElement {
  public ThymeleafPsiCompositeElementImpl(@NotNull ASTNode node) {
    super(node);
  }
}

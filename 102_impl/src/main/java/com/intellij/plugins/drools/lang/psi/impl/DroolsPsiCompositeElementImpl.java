/*
 * Common base of the Drools tree elements. It wraps one syntax node through the platform's
 * ASTWrapperPsiElement, which derives text, range and children from that node.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsPsiCompositeElement;

import org.jetbrains.annotations.NotNull;

public class DroolsPsiCompositeElementImpl extends ASTWrapperPsiElement implements DroolsPsiCompositeElement {
  public DroolsPsiCompositeElementImpl(@NotNull ASTNode node) {
    super(node);
  }
}

package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

/** The node of JSLetStatement in the JavaScript tree. */
public class JSLetStatementImpl extends JSElementImpl {
  public JSLetStatementImpl(@NotNull ASTNode node) {
    super(node);
  }
}

package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

/** The node of JSDoWhileStatement in the JavaScript tree. */
public class JSDoWhileStatementImpl extends JSElementImpl {
  public JSDoWhileStatementImpl(@NotNull ASTNode node) {
    super(node);
  }
}

package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

/** The node of JSWhileStatement in the JavaScript tree. */
public class JSWhileStatementImpl extends JSElementImpl {
  public JSWhileStatementImpl(@NotNull ASTNode node) {
    super(node);
  }
}

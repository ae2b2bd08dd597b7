package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

/** The node of JSIfStatement in the JavaScript tree. */
public class JSIfStatementImpl extends JSElementImpl {
  public JSIfStatementImpl(@NotNull ASTNode node) {
    super(node);
  }
}

package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

/** The node of JSContinueStatement in the JavaScript tree. */
public class JSContinueStatementImpl extends JSElementImpl {
  public JSContinueStatementImpl(@NotNull ASTNode node) {
    super(node);
  }
}

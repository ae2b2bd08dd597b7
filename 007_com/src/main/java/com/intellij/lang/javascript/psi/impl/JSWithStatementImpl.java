package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

/** The node of JSWithStatement in the JavaScript tree. */
public class JSWithStatementImpl extends JSElementImpl {
  public JSWithStatementImpl(@NotNull ASTNode node) {
    super(node);
  }
}

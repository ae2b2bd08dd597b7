package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

/** The node of JSForStatement in the JavaScript tree. */
public class JSForStatementImpl extends JSElementImpl {
  public JSForStatementImpl(@NotNull ASTNode node) {
    super(node);
  }
}

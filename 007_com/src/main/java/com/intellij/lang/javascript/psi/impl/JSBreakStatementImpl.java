package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

/** The node of JSBreakStatement in the JavaScript tree. */
public class JSBreakStatementImpl extends JSElementImpl {
  public JSBreakStatementImpl(@NotNull ASTNode node) {
    super(node);
  }
}

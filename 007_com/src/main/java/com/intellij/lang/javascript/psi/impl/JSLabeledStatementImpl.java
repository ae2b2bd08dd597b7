package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

/** The node of JSLabeledStatement in the JavaScript tree. */
public class JSLabeledStatementImpl extends JSElementImpl {
  public JSLabeledStatementImpl(@NotNull ASTNode node) {
    super(node);
  }
}

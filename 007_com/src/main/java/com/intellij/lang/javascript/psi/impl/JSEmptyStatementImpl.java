package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

/** The node of JSEmptyStatement in the JavaScript tree. */
public class JSEmptyStatementImpl extends JSElementImpl implements com.intellij.lang.javascript.psi.JSEmptyStatement {
  public JSEmptyStatementImpl(@NotNull ASTNode node) {
    super(node);
  }
}

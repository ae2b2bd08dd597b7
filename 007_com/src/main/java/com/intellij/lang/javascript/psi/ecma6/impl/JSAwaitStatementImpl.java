package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import org.jetbrains.annotations.NotNull;

/** The node of JSAwaitStatement in the JavaScript tree. */
public class JSAwaitStatementImpl extends JSElementImpl {
  public JSAwaitStatementImpl(@NotNull ASTNode node) {
    super(node);
  }
}

package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

/** The node of JSArrayComprehension in the JavaScript tree. */
public class JSArrayComprehensionImpl extends JSExpressionImpl {
  public JSArrayComprehensionImpl(@NotNull ASTNode node) {
    super(node);
  }
}

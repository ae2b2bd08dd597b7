package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

/** The node of JSDestructuringObject in the JavaScript tree. */
public class JSDestructuringObjectImpl extends JSElementImpl {
  public JSDestructuringObjectImpl(@NotNull ASTNode node) {
    super(node);
  }
}

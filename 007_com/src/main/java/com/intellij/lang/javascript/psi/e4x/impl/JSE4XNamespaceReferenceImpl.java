package com.intellij.lang.javascript.psi.e4x.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import org.jetbrains.annotations.NotNull;

/** The node of JSE4XNamespaceReference in the JavaScript tree. */
public class JSE4XNamespaceReferenceImpl extends JSElementImpl {
  public JSE4XNamespaceReferenceImpl(@NotNull ASTNode node) {
    super(node);
  }
}

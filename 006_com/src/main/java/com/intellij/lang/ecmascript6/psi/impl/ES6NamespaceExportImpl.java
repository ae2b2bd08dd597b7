package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;

/** The element of a namespace export (export * as name), built over its syntax-tree node. */
public class ES6NamespaceExportImpl extends JSElementImpl {
  public ES6NamespaceExportImpl(ASTNode node) {
    super(node);
  }
}

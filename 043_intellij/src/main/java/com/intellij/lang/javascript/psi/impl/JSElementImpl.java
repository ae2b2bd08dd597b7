package com.intellij.lang.javascript.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElement;

import org.jetbrains.annotations.NotNull;

/** The base of JavaScript elements built over a syntax-tree node without a stub. */
public class JSElementImpl extends ASTWrapperPsiElement implements JSElement {
  public JSElementImpl(@NotNull ASTNode node) {
    super(node);
  }

  /** The dialect of the element: that of the stub element, block or embedded content above it, else its file's. */
  @Override
  public @NotNull com.intellij.lang.Language getLanguage() {
    return com.intellij.lang.javascript.DialectDetector.calculateJSLanguage(this);
  }

  /** Drops what the element caches from its subtree; elements that cache something override it. */
  public void clearCaches() {
  }
}

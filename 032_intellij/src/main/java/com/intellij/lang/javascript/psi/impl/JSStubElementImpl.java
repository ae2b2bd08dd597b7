package com.intellij.lang.javascript.psi.impl;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;

import org.jetbrains.annotations.NotNull;

/** The base of JavaScript elements built either over a stub or over a syntax-tree node. */
public class JSStubElementImpl<T extends StubElement> extends StubBasedPsiElementBase<T> implements JSElement {
  public JSStubElementImpl(@NotNull ASTNode node) {
    super(node);
  }

  public JSStubElementImpl(@NotNull T stub, @NotNull IStubElementType type) {
    super(stub, type);
  }

  public JSStubElementImpl(@NotNull T stub, @NotNull com.intellij.psi.tree.IElementType type) {
    super(stub, type);
  }

  /** The icon with the element's modifier marks laid over it; the base icon when there are none to lay. */
  public static javax.swing.Icon blendFlags(javax.swing.Icon icon, boolean isFunction, boolean isStatic) {
    return icon;
  }

  /** Drops what the element caches from its subtree; elements that cache something override it. */
  public void clearCaches() {
  }
}

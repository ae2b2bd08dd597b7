// Stand-in for the host: a PSI element over a syntax-tree node whose children are parsed on first access.
package com.intellij.psi.impl.source.tree;

import com.intellij.psi.tree.IElementType;

public abstract class LazyParseablePsiElement extends LazyParseableElement {
  protected LazyParseablePsiElement(IElementType type) {
    super(type);
  }
}

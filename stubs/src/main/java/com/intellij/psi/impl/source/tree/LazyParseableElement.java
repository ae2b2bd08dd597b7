// Stand-in for the host: a syntax-tree node whose children are parsed on first access.
package com.intellij.psi.impl.source.tree;

import com.intellij.psi.tree.IElementType;

public abstract class LazyParseableElement extends TreeElement {
  protected LazyParseableElement(IElementType type) {
    super(type);
  }
}

// Stand-in for the host: creates syntax tree nodes.
package com.intellij.lang;

import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.tree.IElementType;

public class ASTFactory {
  public static LeafElement leaf(IElementType type, CharSequence text) {
    return new LeafElement(type, text);
  }
}

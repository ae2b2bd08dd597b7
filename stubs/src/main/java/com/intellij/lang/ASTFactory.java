// Stand-in for the host: creates syntax tree nodes.
package com.intellij.lang;

import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.tree.IElementType;

public class ASTFactory {
  public static LeafElement leaf(IElementType type, CharSequence text) {
    return new LeafElement(type, text);
  }

  /** An empty inner node of the type. */
  public static com.intellij.psi.impl.source.tree.CompositeElement composite(IElementType type) {
    return new com.intellij.psi.impl.source.tree.CompositeElement(type);
  }

  /** The inner node made for the type, or null for the default one. */
  public @org.jetbrains.annotations.Nullable com.intellij.psi.impl.source.tree.CompositeElement createComposite(@org.jetbrains.annotations.NotNull IElementType type) {
    return null;
  }
}

// Stand-in for the host: an inner node of the syntax tree.
package com.intellij.psi.impl.source.tree;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public class CompositeElement extends TreeElement {
  public CompositeElement(@NotNull IElementType type) {
    super(type);
  }
}

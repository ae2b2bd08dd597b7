// Stand-in for the host: a leaf of the syntax tree (a token with its text).
package com.intellij.psi.impl.source.tree;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public class LeafElement extends TreeElement {
  private final CharSequence myText;

  public LeafElement(IElementType type, CharSequence text) {
    super(type);
    myText = text;
  }

  @Override
  public @NotNull String getText() {
    return myText.toString();
  }
}

// Stand-in for the host: a syntax-tree node whose children are parsed on first access.
package com.intellij.psi.impl.source.tree;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public class LazyParseableElement extends TreeElement {
  private final CharSequence myText;

  protected LazyParseableElement(IElementType type) {
    this(type, null);
  }

  public LazyParseableElement(IElementType type, CharSequence text) {
    super(type);
    myText = text;
  }

  @Override
  public @NotNull String getText() {
    return myText == null ? super.getText() : myText.toString();
  }

  @Override
  public @NotNull TreeElement copyElement() {
    return new LazyParseableElement(getElementType(), myText);
  }
}

package com.intellij.lang.javascript.psi;

import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.Nullable;

/** JavaScript embedded in another language's file (a script block, an attribute value). */
public interface JSEmbeddedContent extends JSElement, NavigatablePsiElement {
  /** The type of this content's node, which tells the language it was parsed in. */
  default IElementType getElementType() {
    return getNode().getElementType();
  }

  /** The quote that encloses the content in its host (an attribute value), or null if none does. */
  @Nullable
  default Character getQuoteChar() {
    return null;
  }
}

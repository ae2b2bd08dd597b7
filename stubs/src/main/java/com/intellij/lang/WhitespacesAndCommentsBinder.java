// Stand-in for the host: decides which leading or trailing whitespace and comments a tree node takes in.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

import java.util.List;

public interface WhitespacesAndCommentsBinder {
  /** The text of the token at an index of the list being bound. */
  interface TokenTextGetter {
    CharSequence get(int i);
  }

  int getEdgePosition(List<? extends IElementType> tokens, boolean atStreamEdge, TokenTextGetter getter);
}

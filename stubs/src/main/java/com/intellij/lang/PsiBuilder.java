// Stand-in for the host: feeds tokens to a parser and builds the tree.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

public interface PsiBuilder {
  IElementType getTokenType();

  void advanceLexer();

  boolean eof();

  int getCurrentOffset();

  Marker mark();

  void error(String message);

  ASTNode getTreeBuilt();

  interface Marker {
    void done(IElementType type);

    void drop();

    void rollbackTo();

    Marker precede();
  }

  default @org.jetbrains.annotations.Nullable IElementType lookAhead(int steps) {
    return null;
  }

  default @org.jetbrains.annotations.Nullable String getTokenText() {
    return null;
  }

  /** The token the given number of tokens away, whitespace and comments counted (none here). */
  default @org.jetbrains.annotations.Nullable IElementType rawLookup(int steps) {
    return null;
  }
}

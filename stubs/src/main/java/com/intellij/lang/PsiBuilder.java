// Stand-in for the host: feeds tokens to a parser and builds the tree.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

public interface PsiBuilder extends com.intellij.openapi.util.UserDataHolder {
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

    /** Finishes the node as one leaf of the type (a plain node here). */
    default void collapse(IElementType type) {
      done(type);
    }

    /** Finishes the node as an error with the message (dropped here). */
    default void error(String message) {
      drop();
    }

    /** Sets how the node takes in the whitespace and comments at its edges (the default way here). */
    default void setCustomEdgeTokenBinders(@org.jetbrains.annotations.Nullable com.intellij.lang.WhitespacesAndCommentsBinder left,
                                           @org.jetbrains.annotations.Nullable com.intellij.lang.WhitespacesAndCommentsBinder right) {
    }
  }

  /** Gives the current token another type (kept as it is here). */
  default void remapCurrentToken(IElementType type) {
  }

  default @org.jetbrains.annotations.Nullable IElementType lookAhead(int steps) {
    return null;
  }

  default @org.jetbrains.annotations.Nullable String getTokenText() {
    return null;
  }

  /** The start offset of the raw token the given number of tokens away (the current offset here). */
  default int rawTokenTypeStart(int steps) {
    return getCurrentOffset();
  }

  /** The whole text being parsed (none here). */
  default @org.jetbrains.annotations.NotNull CharSequence getOriginalText() {
    return "";
  }

  /** The light tree built (none here). */
  default @org.jetbrains.annotations.Nullable com.intellij.util.diff.FlyweightCapableTreeStructure<LighterASTNode> getLightTree() {
    return null;
  }

  /** The token the given number of tokens away, whitespace and comments counted (none here). */
  default @org.jetbrains.annotations.Nullable IElementType rawLookup(int steps) {
    return null;
  }
}

// Stand-in for the host: the standard edge binders of tree nodes.
package com.intellij.lang;

public final class WhitespacesBinders {
  /** Takes in none of the whitespace and comments after a node: they stay outside it. */
  public static final WhitespacesAndCommentsBinder DEFAULT_RIGHT_BINDER = (tokens, atStreamEdge, getter) -> 0;

  private WhitespacesBinders() {
  }
}

// Stand-in for the host: joins a token with the tokens that follow it.
package com.intellij.lexer;

import com.intellij.psi.tree.IElementType;

public interface MergeFunction {
  /** The type of the token that starts with {@code type}; may advance {@code originalLexer} past the tokens it takes in. */
  IElementType merge(IElementType type, Lexer originalLexer);
}

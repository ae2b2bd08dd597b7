// Stand-in for the host: a place in a lexer's text to come back to.
package com.intellij.lexer;

public interface LexerPosition {
  int getOffset();

  int getState();
}

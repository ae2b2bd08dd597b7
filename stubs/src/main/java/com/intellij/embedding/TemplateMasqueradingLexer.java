// Stand-in for the host: a lexer that shows embedded code to its own language's parser as one stream, hiding the template's markers.
package com.intellij.embedding;

import com.intellij.lexer.Lexer;
import com.intellij.psi.tree.IElementType;

public abstract class TemplateMasqueradingLexer extends Lexer {
  /** The type of a hidden code marker (such as "-" or "=") before embedded code. */
  public static final IElementType MINUS_TYPE = new IElementType("MINUS", null);
}

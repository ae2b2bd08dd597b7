/*
 * Holds five token types as shared constants under Language.ANY; each is created once, when the
 * interface is first used, so lexer and injection code can compare tokens by identity.
 */
package org.bralarex.lang.lexer;

import com.intellij.lang.Language;
import com.intellij.psi.tree.IElementType;

/** The CoffeeScript token types the literate lexer and the injections name. */
public interface CoffeeScriptTokenTypes {
  IElementType BLOCK_COMMENT = new IElementType("BLOCK_COMMENT", Language.ANY);
  IElementType HEREDOC_START = new IElementType("HEREDOC_START", Language.ANY);
  IElementType STRING_LITERAL = new IElementType("STRING_LITERAL", Language.ANY);
  IElementType INTERPOLATION_START = new IElementType("INTERPOLATION_START", Language.ANY);
  IElementType INTERPOLATION_END = new IElementType("INTERPOLATION_END", Language.ANY);
}

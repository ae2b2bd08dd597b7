// Stand-in for the host: the token types every language shares.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.psi.tree.IElementType;

public interface TokenType {
  IElementType WHITE_SPACE = new IElementType("WHITE_SPACE", Language.ANY);
  IElementType BAD_CHARACTER = new IElementType("BAD_CHARACTER", Language.ANY);
  /** The type of the error nodes the parser builds. */
  IElementType ERROR_ELEMENT = com.intellij.lang.impl.PsiBuilderImpl.ERROR_ELEMENT;
}

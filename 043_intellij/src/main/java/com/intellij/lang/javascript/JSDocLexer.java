/*
 * Wraps the generated JSDoc lexer so that runs of adjacent tokens whose types are in
 * TOKENS_TO_MERGE come out as one token. Each DOC_COMMENT_DATA_PART token is then reported as
 * DOC_COMMENT_DATA.
 */
package com.intellij.lang.javascript;

import com.intellij.lexer.FlexAdapter;
import com.intellij.lexer.MergingLexerAdapter;
import com.intellij.psi.tree.IElementType;

class JSDocLexer extends MergingLexerAdapter {
  public JSDocLexer() {
    super(
      new FlexAdapter(new _JSDocLexer(false)),
      JSDocTokenTypes.TOKENS_TO_MERGE
    );
  }

  @Override
  public IElementType getTokenType() {
    final IElementType elementType = super.getTokenType();
    return elementType == JSDocTokenTypes.DOC_COMMENT_DATA_PART ? JSDocTokenTypes.DOC_COMMENT_DATA : elementType;
  }
}

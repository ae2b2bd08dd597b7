package com.intellij.lang.javascript;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

/**
 * Token types of the JSDoc comment lexer.
 */
public interface JSDocTokenTypes {
  IElementType DOC_COMMENT_START = new JSDocElementType("DOC_COMMENT_START");
  IElementType DOC_COMMENT_END = new JSDocElementType("DOC_COMMENT_END");
  IElementType DOC_COMMENT_LEADING_ASTERISK = new JSDocElementType("DOC_COMMENT_LEADING_ASTERISK");
  IElementType DOC_COMMENT_DATA = new JSDocElementType("DOC_COMMENT_DATA");
  /** A piece of comment text as the lexer splits it; JSDocLexer merges the pieces and reports them as DOC_COMMENT_DATA. */
  IElementType DOC_COMMENT_DATA_PART = new JSDocElementType("DOC_COMMENT_DATA_PART");
  IElementType DOC_TAG_NAME = new JSDocElementType("DOC_TAG_NAME");
  IElementType DOC_WHITESPACE = new JSDocElementType("DOC_WHITESPACE");
  /** The brackets of a generic type in a tag value, as in Array.&lt;string&gt;. */
  IElementType DOC_LT = new JSDocElementType("DOC_LT");
  IElementType DOC_GT = new JSDocElementType("DOC_GT");

  TokenSet ALL = TokenSet.create(DOC_COMMENT_START, DOC_COMMENT_END, DOC_COMMENT_LEADING_ASTERISK, DOC_COMMENT_DATA,
                                 DOC_COMMENT_DATA_PART, DOC_TAG_NAME, DOC_WHITESPACE, DOC_LT, DOC_GT);
  /** Runs of these tokens are merged into one token by the merging lexer. */
  TokenSet TOKENS_TO_MERGE = TokenSet.create(DOC_COMMENT_DATA_PART, DOC_WHITESPACE);
}

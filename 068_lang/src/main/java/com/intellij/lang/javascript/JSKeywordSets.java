package com.intellij.lang.javascript;

import com.intellij.psi.tree.TokenSet;

/**
 * Token sets of keywords: the names that may stand where an identifier name is read.
 */
public final class JSKeywordSets {
  /**
   * Every keyword token of JSTokenTypes.
   */
  public static final TokenSet KEYWORDS = JSTokenTypes.KEYWORDS;

  /**
   * Identifier names: an identifier or any keyword.
   */
  public static final TokenSet IDENTIFIER_NAMES = TokenSet.orSet(TokenSet.create(JSTokenTypes.IDENTIFIER), KEYWORDS);

  /**
   * Property names: any identifier name (keywords too, as in o.delete()), a string or a numeric literal.
   */
  public static final TokenSet PROPERTY_NAMES = JSTokenTypes.JS_PROPERTY_NAME_TOKENS_SET;

  /**
   * The keywords that open a TypeScript module declaration by name: module and namespace.
   */
  public static final TokenSet MODULES = TokenSet.create(JSTokenTypes.MODULE_KEYWORD, JSTokenTypes.NAMESPACE_KEYWORD);

  /**
   * The keywords that open a TypeScript module declaration: module, namespace and global.
   */
  public static final TokenSet MODULES_AND_GLOBAL_KEYWORDS =
    TokenSet.create(JSTokenTypes.MODULE_KEYWORD, JSTokenTypes.NAMESPACE_KEYWORD, JSTokenTypes.GLOBAL_KEYWORD);

  /**
   * What TypeScript reads as an identifier: an identifier or a contextual keyword, one that is no
   * reserved word.
   */
  public static final TokenSet TS_IDENTIFIERS_TOKENS_SET = JSTokenTypes.TS_IDENTIFIERS_TOKENS_SET;

  /**
   * What ES6 reads as an identifier: an identifier or a contextual keyword that is no reserved word.
   */
  public static final TokenSet ES6_IDENTIFIER_TOKENS_SET = TokenSet.create(
    JSTokenTypes.IDENTIFIER, JSTokenTypes.LET_KEYWORD, JSTokenTypes.YIELD_KEYWORD, JSTokenTypes.ASYNC_KEYWORD,
    JSTokenTypes.AWAIT_KEYWORD, JSTokenTypes.OF_KEYWORD, JSTokenTypes.GET_KEYWORD, JSTokenTypes.SET_KEYWORD,
    JSTokenTypes.FROM_KEYWORD, JSTokenTypes.AS_KEYWORD, JSTokenTypes.STATIC_KEYWORD);

  private JSKeywordSets() {
  }
}

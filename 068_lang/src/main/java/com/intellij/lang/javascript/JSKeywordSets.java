package com.intellij.lang.javascript;

import com.intellij.psi.tree.TokenSet;

/**
 * Token sets of keywords: the names that may stand where an identifier name is read.
 */
public final class JSKeywordSets {
  /**
   * Every keyword token of JSTokenTypes.
   */
  public static final TokenSet KEYWORDS = TokenSet.create(
    JSTokenTypes.BREAK_KEYWORD, JSTokenTypes.CASE_KEYWORD, JSTokenTypes.CATCH_KEYWORD,
    JSTokenTypes.CONST_KEYWORD, JSTokenTypes.CONTINUE_KEYWORD, JSTokenTypes.DEBUGGER_KEYWORD,
    JSTokenTypes.DELETE_KEYWORD, JSTokenTypes.DEFAULT_KEYWORD, JSTokenTypes.DO_KEYWORD,
    JSTokenTypes.ELSE_KEYWORD, JSTokenTypes.FINALLY_KEYWORD, JSTokenTypes.FOR_KEYWORD,
    JSTokenTypes.FUNCTION_KEYWORD, JSTokenTypes.IF_KEYWORD, JSTokenTypes.IN_KEYWORD, JSTokenTypes.OUT_KEYWORD,
    JSTokenTypes.INSTANCEOF_KEYWORD, JSTokenTypes.OF_KEYWORD, JSTokenTypes.NEW_KEYWORD,
    JSTokenTypes.RETURN_KEYWORD, JSTokenTypes.SWITCH_KEYWORD, JSTokenTypes.THIS_KEYWORD,
    JSTokenTypes.THROW_KEYWORD, JSTokenTypes.TRY_KEYWORD, JSTokenTypes.TYPEOF_KEYWORD, JSTokenTypes.VAR_KEYWORD,
    JSTokenTypes.VOID_KEYWORD, JSTokenTypes.WHILE_KEYWORD, JSTokenTypes.WITH_KEYWORD,
    JSTokenTypes.PACKAGE_KEYWORD, JSTokenTypes.IMPORT_KEYWORD, JSTokenTypes.CLASS_KEYWORD,
    JSTokenTypes.DECORATOR_KEYWORD, JSTokenTypes.INTERFACE_KEYWORD, JSTokenTypes.PUBLIC_KEYWORD,
    JSTokenTypes.STATIC_KEYWORD, JSTokenTypes.INTERNAL_KEYWORD, JSTokenTypes.FINAL_KEYWORD,
    JSTokenTypes.DYNAMIC_KEYWORD, JSTokenTypes.NATIVE_KEYWORD, JSTokenTypes.VIRTUAL_KEYWORD,
    JSTokenTypes.AWAIT_KEYWORD, JSTokenTypes.ENUM_KEYWORD, JSTokenTypes.TYPE_KEYWORD,
    JSTokenTypes.EXPORT_KEYWORD, JSTokenTypes.MODULE_KEYWORD, JSTokenTypes.GLOBAL_KEYWORD,
    JSTokenTypes.DECLARE_KEYWORD, JSTokenTypes.REQUIRE_KEYWORD, JSTokenTypes.NUMBER_KEYWORD,
    JSTokenTypes.STRING_KEYWORD, JSTokenTypes.BOOLEAN_KEYWORD, JSTokenTypes.ANY_KEYWORD,
    JSTokenTypes.SYMBOL_KEYWORD, JSTokenTypes.BIGINT_KEYWORD, JSTokenTypes.FROM_KEYWORD,
    JSTokenTypes.ABSTRACT_KEYWORD, JSTokenTypes.READONLY_KEYWORD, JSTokenTypes.NEVER_KEYWORD,
    JSTokenTypes.UNKNOWN_KEYWORD, JSTokenTypes.OBJECT_TYPE_KEYWORD, JSTokenTypes.KEYOF_KEYWORD,
    JSTokenTypes.INFER_KEYWORD, JSTokenTypes.AWAITED_KEYWORD, JSTokenTypes.INTRINSIC_KEYWORD,
    JSTokenTypes.NAMESPACE_KEYWORD, JSTokenTypes.EXTENDS_KEYWORD, JSTokenTypes.IMPLEMENTS_KEYWORD,
    JSTokenTypes.USE_KEYWORD, JSTokenTypes.PRIVATE_KEYWORD, JSTokenTypes.PROTECTED_KEYWORD,
    JSTokenTypes.ACCESSOR_KEYWORD, JSTokenTypes.OVERRIDE_KEYWORD, JSTokenTypes.SUPER_KEYWORD,
    JSTokenTypes.INCLUDE_KEYWORD, JSTokenTypes.IS_KEYWORD, JSTokenTypes.ASSERT_KEYWORD,
    JSTokenTypes.ASSERTS_KEYWORD, JSTokenTypes.AS_KEYWORD, JSTokenTypes.SATISFIES_KEYWORD,
    JSTokenTypes.GET_KEYWORD, JSTokenTypes.SET_KEYWORD, JSTokenTypes.EACH_KEYWORD, JSTokenTypes.INT_KEYWORD,
    JSTokenTypes.UINT_KEYWORD, JSTokenTypes.ASYNC_KEYWORD, JSTokenTypes.MIXED_KEYWORD, JSTokenTypes.GOTO_KEYWORD,
    JSTokenTypes.USING_KEYWORD, JSTokenTypes.MIXINS_KEYWORD, JSTokenTypes.OPAQUE_KEYWORD,
    JSTokenTypes.PROTO_KEYWORD, JSTokenTypes.ALIAS_KEYWORD, JSTokenTypes.PROPERTY_KEYWORD,
    JSTokenTypes.SIGNAL_KEYWORD, JSTokenTypes.REAL_KEYWORD, JSTokenTypes.REQUIRED_KEYWORD,
    JSTokenTypes.PRAGMA_KEYWORD, JSTokenTypes.SINGLETON_KEYWORD, JSTokenTypes.LIST_KEYWORD,
    JSTokenTypes.URL_KEYWORD, JSTokenTypes.BOOL_KEYWORD, JSTokenTypes.DOUBLE_KEYWORD, JSTokenTypes.ON_KEYWORD,
    JSTokenTypes.COMPONENT_KEYWORD, JSTokenTypes.YIELD_KEYWORD, JSTokenTypes.LET_KEYWORD,
    JSTokenTypes.TRUE_KEYWORD, JSTokenTypes.FALSE_KEYWORD, JSTokenTypes.NULL_KEYWORD,
    JSTokenTypes.UNDEFINED_KEYWORD);

  /**
   * Identifier names: an identifier or any keyword.
   */
  public static final TokenSet IDENTIFIER_NAMES = TokenSet.orSet(TokenSet.create(JSTokenTypes.IDENTIFIER), KEYWORDS);

  /**
   * Property names: any identifier name (keywords too, as in o.delete()), a string or a numeric literal.
   */
  public static final TokenSet PROPERTY_NAMES =
    TokenSet.orSet(IDENTIFIER_NAMES, JSTokenTypes.STRING_LITERALS, TokenSet.create(JSTokenTypes.NUMERIC_LITERAL));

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
  public static final TokenSet TS_IDENTIFIERS_TOKENS_SET = TokenSet.create(
    JSTokenTypes.IDENTIFIER, JSTokenTypes.TYPE_KEYWORD, JSTokenTypes.MODULE_KEYWORD, JSTokenTypes.NAMESPACE_KEYWORD,
    JSTokenTypes.DECLARE_KEYWORD, JSTokenTypes.GLOBAL_KEYWORD, JSTokenTypes.REQUIRE_KEYWORD, JSTokenTypes.GET_KEYWORD,
    JSTokenTypes.SET_KEYWORD, JSTokenTypes.FROM_KEYWORD, JSTokenTypes.OF_KEYWORD, JSTokenTypes.AS_KEYWORD,
    JSTokenTypes.ASYNC_KEYWORD, JSTokenTypes.READONLY_KEYWORD, JSTokenTypes.ABSTRACT_KEYWORD, JSTokenTypes.KEYOF_KEYWORD,
    JSTokenTypes.INFER_KEYWORD, JSTokenTypes.IS_KEYWORD, JSTokenTypes.ASSERT_KEYWORD, JSTokenTypes.ASSERTS_KEYWORD,
    JSTokenTypes.ANY_KEYWORD, JSTokenTypes.NUMBER_KEYWORD, JSTokenTypes.STRING_KEYWORD, JSTokenTypes.BOOLEAN_KEYWORD,
    JSTokenTypes.SYMBOL_KEYWORD, JSTokenTypes.BIGINT_KEYWORD, JSTokenTypes.NEVER_KEYWORD, JSTokenTypes.UNKNOWN_KEYWORD,
    JSTokenTypes.OBJECT_TYPE_KEYWORD, JSTokenTypes.SATISFIES_KEYWORD, JSTokenTypes.ACCESSOR_KEYWORD,
    JSTokenTypes.OVERRIDE_KEYWORD, JSTokenTypes.OUT_KEYWORD, JSTokenTypes.INTRINSIC_KEYWORD, JSTokenTypes.AWAITED_KEYWORD,
    JSTokenTypes.USING_KEYWORD, JSTokenTypes.UNDEFINED_KEYWORD);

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

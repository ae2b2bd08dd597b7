/*
 * Defines the JavaScript token and keyword element types as singletons, and groups them into
 * TokenSets for membership tests. Each token is an IElementType made once, when the object is
 * initialized. Several are not new types: they are the same objects as the XML lexer's token
 * types, the platform's bad-character type, or entries of BaseJSTokenTypes and
 * BasicJavaScriptStubElementTypes, so one identity check matches tokens from either source. The
 * TokenSets at the end are built from the fields above them, and orSet unions stack broad sets
 * such as OPERATIONS and COMMENTS_AND_WHITESPACES on narrower ones. Kotlin initializes object
 * properties from top to bottom, so a set must come after every field it names, or it would
 * capture null.
 */
package com.intellij.lang.javascript

import com.intellij.lang.ASTNode
import com.intellij.lang.javascript.psi.JSElement
import com.intellij.lang.javascript.psi.impl.JSEmbeddedContentImpl
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet
import com.intellij.psi.xml.XmlTokenType

object JSTokenTypes {
  // General
  @JvmField
  val IDENTIFIER: IElementType = JSElementType("IDENTIFIER")

  /**
   * This type is a member of none of the identifier sets below: IDENTIFIER_TOKENS_SET,
   * TS_IDENTIFIERS_TOKENS_SET and the property-name sets. Code that tests those sets does not
   * accept it.
   */
  @JvmField
  val PRIVATE_IDENTIFIER: IElementType = JSElementType("PRIVATE_IDENTIFIER")

  /**
   * Like PRIVATE_IDENTIFIER, this type is a member of none of the TokenSets in this object.
   */
  @JvmField
  val ANY_IDENTIFIER: IElementType = JSElementType("ANY_IDENTIFIER")

  // Whitespaces
  @JvmField
  val WHITE_SPACE: IElementType = BaseJSTokenTypes.WHITE_SPACE

  /**
   * This set holds only the shared whitespace type. COMMENTS_AND_WHITESPACES is its union with
   * COMMENTS, so adding a whitespace kind here widens that set too.
   */
  @JvmField
  val PARSER_WHITE_SPACE_TOKENS: TokenSet = TokenSet.create(WHITE_SPACE)

  // Bad character
  @JvmField
  val BAD_CHARACTER: IElementType = TokenType.BAD_CHARACTER

  // Comments
  @JvmField
  val END_OF_LINE_COMMENT: IElementType = JSElementType("END_OF_LINE_COMMENT")

  /**
   * The three comment types here, END_OF_LINE_COMMENT and DOC_COMMENT are all members of COMMENTS.
   * Only END_OF_LINE_COMMENT is also in END_OF_LINE_COMMENTS.
   */
  @JvmField
  val C_STYLE_COMMENT: IElementType = JSElementType("C_STYLE_COMMENT")

  @JvmField
  val XML_STYLE_COMMENT: IElementType = JSElementType("XML_STYLE_COMMENT")

  @JvmField
  val XML_STYLE_COMMENT_START: IElementType = JSElementType("XML_STYLE_COMMENT_START")

  @JvmField
  val XML_JS_TEXT: IElementType = JSElementType("XML_JS_TEXT")

  /**
   * This set has one member. XML_JS_TEXT itself is not in XML_TOKENS.
   */
  @JvmField
  val XML_JS_TEXT_SET: TokenSet = TokenSet.create(XML_JS_TEXT)

   /**
    * XML_LBRACE and XML_RBRACE are members of XML_TOKENS, and also of LBRACES and RBRACES, so a
    * brace check against those sets accepts both the plain and the XML form.
    */
   @JvmField
   val XML_LBRACE: IElementType = JSElementType("XML_LBRACE")

  @JvmField
  val XML_RBRACE: IElementType = JSElementType("XML_RBRACE")

  /**
   * This field is the same object as the stub element type of that name, not a new token type.
   * Membership in COMMENTS therefore covers doc comments through that shared instance.
   */
  @JvmField
  val DOC_COMMENT: IElementType = BasicJavaScriptStubElementTypes.DOC_COMMENT

  // Keywords
  @JvmField
  val BREAK_KEYWORD: IElementType = JSKeywordElementType("break")

  /**
   * Each keyword type takes a string that matches the keyword's source spelling. A new keyword has
   * to be added to KEYWORDS by hand, and to any narrower set it belongs in, because no set is
   * derived from these declarations.
   */
  @JvmField
  val CASE_KEYWORD: IElementType = JSKeywordElementType("case")

  @JvmField
  val CATCH_KEYWORD: IElementType = JSKeywordElementType("catch")

  @JvmField
  val CONST_KEYWORD: IElementType = JSKeywordElementType("const")

  @JvmField
  val CONTINUE_KEYWORD: IElementType = JSKeywordElementType("continue")

  @JvmField
  val DEBUGGER_KEYWORD: IElementType = JSKeywordElementType("debugger")

  @JvmField
  val DELETE_KEYWORD: IElementType = JSKeywordElementType("delete")

  @JvmField
  val DEFAULT_KEYWORD: IElementType = JSKeywordElementType("default")

  @JvmField
  val DO_KEYWORD: IElementType = JSKeywordElementType("do")

  @JvmField
  val ELSE_KEYWORD: IElementType = JSKeywordElementType("else")

  @JvmField
  val FINALLY_KEYWORD: IElementType = JSKeywordElementType("finally")

  @JvmField
  val FOR_KEYWORD: IElementType = JSKeywordElementType("for")

  @JvmField
  val FUNCTION_KEYWORD: IElementType = JSKeywordElementType("function")

  @JvmField
  val IF_KEYWORD: IElementType = JSKeywordElementType("if")

  /**
   * IN_KEYWORD is in RELATIONAL_OPERATIONS, MODIFIERS and TYPE_PARAMETER_MODIFIERS at once, so
   * membership in one of those sets does not by itself say which role the token plays.
   */
  @JvmField
  val IN_KEYWORD: IElementType = JSKeywordElementType("in")

  /**
   * OUT_KEYWORD shares MODIFIERS and TYPE_PARAMETER_MODIFIERS with IN_KEYWORD. It is also listed
   * in TS_IDENTIFIERS_TOKENS_SET, so a TypeScript binding may be named with it.
   */
  @JvmField
  val OUT_KEYWORD: IElementType = JSKeywordElementType("out")

  @JvmField
  val INSTANCEOF_KEYWORD: IElementType = JSKeywordElementType("instanceof")

  /**
   * OF_KEYWORD is in KEYWORDS and in TS_IDENTIFIERS_TOKENS_SET, so the TypeScript identifier set
   * accepts it as a name.
   */
  @JvmField
  val OF_KEYWORD: IElementType = JSKeywordElementType("of")

  @JvmField
  val NEW_KEYWORD: IElementType = JSKeywordElementType("new")

  @JvmField
  val RETURN_KEYWORD: IElementType = JSKeywordElementType("return")

  @JvmField
  val SWITCH_KEYWORD: IElementType = JSKeywordElementType("switch")

  @JvmField
  val THIS_KEYWORD: IElementType = JSKeywordElementType("this")

  @JvmField
  val THROW_KEYWORD: IElementType = JSKeywordElementType("throw")

  @JvmField
  val TRY_KEYWORD: IElementType = JSKeywordElementType("try")

  @JvmField
  val TYPEOF_KEYWORD: IElementType = JSKeywordElementType("typeof")

  @JvmField
  val VAR_KEYWORD: IElementType = JSKeywordElementType("var")

  @JvmField
  val VOID_KEYWORD: IElementType = JSKeywordElementType("void")

  @JvmField
  val WHILE_KEYWORD: IElementType = JSKeywordElementType("while")

  @JvmField
  val WITH_KEYWORD: IElementType = JSKeywordElementType("with")

  @JvmField
  val PACKAGE_KEYWORD: IElementType = JSKeywordElementType("package")

  @JvmField
  val IMPORT_KEYWORD: IElementType = JSKeywordElementType("import")

  @JvmField
  val CLASS_KEYWORD: IElementType = JSKeywordElementType("class")

  @JvmField
  val DECORATOR_KEYWORD: IElementType = JSKeywordElementType("decorator")

  @JvmField
  val INTERFACE_KEYWORD: IElementType = JSKeywordElementType("interface")

  @JvmField
  val PUBLIC_KEYWORD: IElementType = JSKeywordElementType("public")

  @JvmField
  val STATIC_KEYWORD: IElementType = JSKeywordElementType("static")

  @JvmField
  val INTERNAL_KEYWORD: IElementType = JSKeywordElementType("internal")

  @JvmField
  val FINAL_KEYWORD: IElementType = JSKeywordElementType("final")

  @JvmField
  val DYNAMIC_KEYWORD: IElementType = JSKeywordElementType("dynamic")

  @JvmField
  val NATIVE_KEYWORD: IElementType = JSKeywordElementType("native")

  @JvmField
  val VIRTUAL_KEYWORD: IElementType = JSKeywordElementType("virtual")

  /**
   * AWAIT_KEYWORD is a member of UNARY_OPERATIONS, next to TYPEOF_KEYWORD, VOID_KEYWORD and
   * DELETE_KEYWORD, and through that set it is also in OPERATIONS.
   */
  @JvmField
  val AWAIT_KEYWORD: IElementType = JSKeywordElementType("await")

  @JvmField
  val ENUM_KEYWORD: IElementType = JSKeywordElementType("enum")

  @JvmField
  val TYPE_KEYWORD: IElementType = JSKeywordElementType("type")

  @JvmField
  val EXPORT_KEYWORD: IElementType = JSKeywordElementType("export")

  @JvmField
  val MODULE_KEYWORD: IElementType = JSKeywordElementType("module")

  @JvmField
  val GLOBAL_KEYWORD: IElementType = JSKeywordElementType("global")

  @JvmField
  val DECLARE_KEYWORD: IElementType = JSKeywordElementType("declare")

  @JvmField
  val REQUIRE_KEYWORD: IElementType = JSKeywordElementType("require")

  @JvmField
  val NUMBER_KEYWORD: IElementType = JSKeywordElementType("number")

  @JvmField
  val STRING_KEYWORD: IElementType = JSKeywordElementType("string")

  @JvmField
  val BOOLEAN_KEYWORD: IElementType = JSKeywordElementType("boolean")

  @JvmField
  val ANY_KEYWORD: IElementType = JSKeywordElementType("any")

  @JvmField
  val SYMBOL_KEYWORD: IElementType = JSKeywordElementType("symbol")

  @JvmField
  val BIGINT_KEYWORD: IElementType = JSKeywordElementType("bigint")

  @JvmField
  val FROM_KEYWORD: IElementType = JSKeywordElementType("from")

  @JvmField
  val ABSTRACT_KEYWORD: IElementType = JSKeywordElementType("abstract")

  @JvmField
  val READONLY_KEYWORD: IElementType = JSKeywordElementType("readonly")

  @JvmField
  val NEVER_KEYWORD: IElementType = JSKeywordElementType("never")

  @JvmField
  val UNKNOWN_KEYWORD: IElementType = JSKeywordElementType("unknown")

  /**
   * The field name differs from the spelling: the string passed here is "object".
   */
  @JvmField
  val OBJECT_TYPE_KEYWORD: IElementType = JSKeywordElementType("object")

  @JvmField
  val KEYOF_KEYWORD: IElementType = JSKeywordElementType("keyof")

  @JvmField
  val PARTIAL_KEYWORD: IElementType = JSKeywordElementType("partial")

  @JvmField
  val INFER_KEYWORD: IElementType = JSKeywordElementType("infer")

  @JvmField
  val AWAITED_KEYWORD: IElementType = JSKeywordElementType("awaited")

  @JvmField
  val INTRINSIC_KEYWORD: IElementType = JSKeywordElementType("intrinsic")

  /**
   * This keyword and the three after it make up TEMPLATE_CASING_MODIFIERS.
   */
  @JvmField
  val UPPERCASE_KEYWORD: IElementType = JSKeywordElementType("uppercase")

  @JvmField
  val LOWERCASE_KEYWORD: IElementType = JSKeywordElementType("lowercase")

  @JvmField
  val CAPITALIZE_KEYWORD: IElementType = JSKeywordElementType("capitalize")

  @JvmField
  val UNCAPITALIZE_KEYWORD: IElementType = JSKeywordElementType("uncapitalize")

  @JvmField
  val NAMESPACE_KEYWORD: IElementType = JSKeywordElementType("namespace")

  @JvmField
  val EXTENDS_KEYWORD: IElementType = JSKeywordElementType("extends")

  @JvmField
  val IMPLEMENTS_KEYWORD: IElementType = JSKeywordElementType("implements")

  @JvmField
  val USE_KEYWORD: IElementType = JSKeywordElementType("use")

  @JvmField
  val PRIVATE_KEYWORD: IElementType = JSKeywordElementType("private")

  @JvmField
  val PROTECTED_KEYWORD: IElementType = JSKeywordElementType("protected")

  @JvmField
  val ACCESSOR_KEYWORD: IElementType = JSKeywordElementType("accessor")

  @JvmField
  val OVERRIDE_KEYWORD: IElementType = JSKeywordElementType("override")

  @JvmField
  val SUPER_KEYWORD: IElementType = JSKeywordElementType("super")

  @JvmField
  val INCLUDE_KEYWORD: IElementType = JSKeywordElementType("include")

  // The class-body keywords of the older ECMAScript 4 drafts: trait declarations, mixin and requires
  // clauses
  @JvmField
  val TRAIT_KEYWORD: IElementType = JSKeywordElementType("trait")

  @JvmField
  val MIXIN_KEYWORD: IElementType = JSKeywordElementType("mixin")

  @JvmField
  val REQUIRES_KEYWORD: IElementType = JSKeywordElementType("requires")

  @JvmField
  val IS_KEYWORD: IElementType = JSKeywordElementType("is")

  @JvmField
  val ASSERT_KEYWORD: IElementType = JSKeywordElementType("assert")

  @JvmField
  val ASSERTS_KEYWORD: IElementType = JSKeywordElementType("asserts")

  @JvmField
  val AS_KEYWORD: IElementType = JSKeywordElementType("as")

  @JvmField
  val SATISFIES_KEYWORD: IElementType = JSKeywordElementType("satisfies")

  // not keywords
  @JvmField
  val GET_KEYWORD: IElementType = JSKeywordElementType("get")

  /**
   * GET_KEYWORD and SET_KEYWORD together form GET_SET. Through IDENTIFIER_TOKENS_SET they are
   * accepted where an identifier is, and both are also listed in KEYWORDS and
   * TS_IDENTIFIERS_TOKENS_SET.
   */
  @JvmField
  val SET_KEYWORD: IElementType = JSKeywordElementType("set")

  @JvmField
  val EACH_KEYWORD: IElementType = JSKeywordElementType("each")

  @JvmField
  val INT_KEYWORD: IElementType = JSKeywordElementType("int")

  @JvmField
  val UINT_KEYWORD: IElementType = JSKeywordElementType("uint")

  /**
   * ASYNC_KEYWORD is in MODIFIERS as well as in TS_IDENTIFIERS_TOKENS_SET.
   */
  @JvmField
  val ASYNC_KEYWORD: IElementType = JSKeywordElementType("async")

  @JvmField
  val MIXED_KEYWORD: IElementType = JSKeywordElementType("mixed")

  @JvmField
  val GOTO_KEYWORD: IElementType = JSKeywordElementType("goto")

  /**
   * USING_KEYWORD separates VAR_MODIFIERS from VAR_MODIFIERS_WITHOUT_USING: it is the only member
   * of the first that the second lacks.
   */
  @JvmField
  val USING_KEYWORD: IElementType = JSKeywordElementType("using")

  @JvmField
  val MIXINS_KEYWORD: IElementType = JSKeywordElementType("mixins")

  @JvmField
  val OPAQUE_KEYWORD: IElementType = JSKeywordElementType("opaque")

  @JvmField
  val PROTO_KEYWORD: IElementType = JSKeywordElementType("proto")

  @JvmField
  val ALIAS_KEYWORD: IElementType = JSKeywordElementType("alias")

  // QmlJs keywords
  @JvmField
  val PROPERTY_KEYWORD: IElementType = JSKeywordElementType("property")

  @JvmField
  val SIGNAL_KEYWORD: IElementType = JSKeywordElementType("signal")

  @JvmField
  val REAL_KEYWORD: IElementType = JSKeywordElementType("real")

  @JvmField
  val REQUIRED_KEYWORD: IElementType = JSKeywordElementType("required")

  @JvmField
  val PRAGMA_KEYWORD: IElementType = JSKeywordElementType("pragma")

  /**
   * Unlike the other keywords, this spelling starts with a capital letter.
   */
  @JvmField
  val SINGLETON_KEYWORD: IElementType = JSKeywordElementType("Singleton")

  @JvmField
  val LIST_KEYWORD: IElementType = JSKeywordElementType("list")

  @JvmField
  val URL_KEYWORD: IElementType = JSKeywordElementType("url")

  @JvmField
  val BOOL_KEYWORD: IElementType = JSKeywordElementType("bool")

  @JvmField
  val DOUBLE_KEYWORD: IElementType = JSKeywordElementType("double")

  @JvmField
  val ON_KEYWORD: IElementType = JSKeywordElementType("on")

  @JvmField
  val COMPONENT_KEYWORD: IElementType = JSKeywordElementType("component")

  // XML
  @JvmField
  val XML_START_TAG_START: IElementType = XmlTokenType.XML_START_TAG_START
  /**
   * The two list-tag types are new JavaScript element types, while the XML tag types around them
   * are the XML lexer's own objects. All of them are members of XML_TOKENS.
   */
  @JvmField
  val XML_START_TAG_LIST: IElementType = JSElementType("XML_TAG__LIST_START")
  @JvmField
  val XML_END_TAG_LIST: IElementType = JSElementType("XML_TAG__LIST_END")
  @JvmField
  val XML_END_TAG_START: IElementType = XmlTokenType.XML_END_TAG_START
  @JvmField
  val XML_EMPTY_TAG_END: IElementType = XmlTokenType.XML_EMPTY_ELEMENT_END
  @JvmField
  val XML_NAME: IElementType = XmlTokenType.XML_NAME
  @JvmField
  val XML_TAG_NAME: IElementType = XmlTokenType.XML_TAG_NAME
  /**
   * The field name does not follow the platform name it points to (XML_EQ). Code must use either
   * name for the same object, since equality of element types is by identity.
   */
  @JvmField
  val XML_ATTR_EQUAL: IElementType = XmlTokenType.XML_EQ
  @JvmField
  val XML_TAG_END: IElementType = XmlTokenType.XML_TAG_END
  @JvmField
  val XML_ATTR_VALUE: IElementType = XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN
  @JvmField
  val XML_ATTR_VALUE_START: IElementType = XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER
  @JvmField
  val XML_ATTR_VALUE_END: IElementType = XmlTokenType.XML_ATTRIBUTE_VALUE_END_DELIMITER
  @JvmField
  val XML_TAG_CONTENT: IElementType = XmlTokenType.XML_DATA_CHARACTERS
  @JvmField
  val XML_ENTITY_REF: IElementType = XmlTokenType.XML_ENTITY_REF_TOKEN
  @JvmField
  val XML_TAG_WHITE_SPACE: IElementType = XmlTokenType.TAG_WHITE_SPACE
  /** An embedded {expression} inside an XML literal: the stub element type of that name. */
  @JvmField
  val XML_JS_SCRIPT: IElementType = BasicJavaScriptStubElementTypes.XML_JS_SCRIPT
  /** An embedded {expression} inside an XML literal parsed at once, not lazily: its node is embedded content. */
  @JvmField
  val NON_CHAMELEON_XML_JS_SCRIPT: IElementType = object : JSCompositeElementType("NON_CHAMELEON_XML_JS_SCRIPT") {
    // Each call wraps the given node in a new JSEmbeddedContentImpl. The anonymous subclass exists
    // only to supply this one factory, and its type is not a member of XML_TOKENS.
    override fun construct(node: ASTNode): JSElement = JSEmbeddedContentImpl(node)
  }

  /**
   * This set takes XML_JS_SCRIPT and XML_JS_GENERIC_ARG_SCRIPT straight from
   * BasicJavaScriptStubElementTypes. It also takes XML_STYLE_COMMENT, which makes that token a
   * member of both XML_TOKENS and COMMENTS.
   */
  @JvmField
  val XML_TOKENS: TokenSet = TokenSet.create(
    XML_START_TAG_START, XML_START_TAG_LIST, XML_END_TAG_LIST, XML_END_TAG_START, XML_EMPTY_TAG_END, XML_NAME, XML_TAG_NAME,
    BasicJavaScriptStubElementTypes.XML_JS_GENERIC_ARG_SCRIPT, XML_ATTR_EQUAL, XML_ATTR_VALUE, XML_ATTR_VALUE_START, XML_ATTR_VALUE_END,
    XML_TAG_END, BasicJavaScriptStubElementTypes.XML_JS_SCRIPT, XML_TAG_CONTENT, XML_STYLE_COMMENT, XML_ENTITY_REF, XML_TAG_WHITE_SPACE,
    XML_LBRACE, XML_RBRACE
  )

  /**
   * JSP_TEXT is a member of COMMENTS, so any membership test against COMMENTS or
   * COMMENTS_AND_WHITESPACES handles it like a comment.
   */
  @JvmField
  val JSP_TEXT: IElementType = JSElementType("JSP_TEXT")

  /**
   * YIELD_KEYWORD and LET_KEYWORD are declared after the XML block, but still before KEYWORDS and
   * VAR_MODIFIERS_WITHOUT_USING, which is all that initialization order needs.
   */
  @JvmField
  val YIELD_KEYWORD: IElementType = JSKeywordElementType("yield")

  @JvmField
  val LET_KEYWORD: IElementType = JSKeywordElementType("let")

  // Primitives
  @JvmField
  val TRUE_KEYWORD: IElementType = JSKeywordElementType("true")

  @JvmField
  val FALSE_KEYWORD: IElementType = JSKeywordElementType("false")

  @JvmField
  val NULL_KEYWORD: IElementType = JSKeywordElementType("null")

  /**
   * UNDEFINED_KEYWORD sits with the primitive keywords, yet it is also listed in
   * TS_IDENTIFIERS_TOKENS_SET. TRUE_KEYWORD, FALSE_KEYWORD and NULL_KEYWORD are not.
   */
  @JvmField
  val UNDEFINED_KEYWORD: IElementType = JSKeywordElementType("undefined")

  @JvmField
  val NUMERIC_LITERAL: IElementType = JSElementType("NUMERIC_LITERAL")

  @JvmField
  val STRING_LITERAL: IElementType = JSElementType("STRING_LITERAL")

  /**
   * Neither STRING_LITERAL_PART nor STRING_TEMPLATE_PART is in STRING_LITERALS or LITERALS, so
   * tests against those sets see only whole literals.
   */
  @JvmField
  val STRING_LITERAL_PART: IElementType = JSElementType("STRING_LITERAL_PART")

  @JvmField
  val SINGLE_QUOTE_STRING_LITERAL: IElementType = JSElementType("SINGLE_QUOTE_STRING_LITERAL")

  @JvmField
  val REGEXP_LITERAL: IElementType = JSElementType("REGEXP_LITERAL")

  @JvmField
  val STRING_TEMPLATE_PART: IElementType = JSElementType("STRING_TEMPLATE_PART")

  // Punctuation
  @JvmField
  val LBRACE: IElementType = JSElementType("LBRACE")

  /**
   * RBRACE and COMMA are shared objects from BaseJSTokenTypes, while LBRACE is a new type here.
   * They compare equal only by identity with those shared instances.
   */
  @JvmField
  val RBRACE: IElementType = BaseJSTokenTypes.RBRACE

  @JvmField
  val LPAR: IElementType = JSElementType("LPAR")

  @JvmField
  val RPAR: IElementType = JSElementType("RPAR")

  @JvmField
  val LBRACKET: IElementType = JSElementType("LBRACKET")

  @JvmField
  val RBRACKET: IElementType = JSElementType("RBRACKET")

  @JvmField
  val DOT: IElementType = JSElementType("DOT")

  @JvmField
  val ELVIS: IElementType = JSElementType("ELVIS")  // for ?.

  @JvmField
  val SEMICOLON: IElementType = JSElementType("SEMICOLON")

  @JvmField
  val COMMA: IElementType = BaseJSTokenTypes.COMMA

  @JvmField
  val LBRACE_OR: IElementType = JSElementType("LBRACE_OR")  // for {|

  @JvmField
  val OR_RBRACE: IElementType = JSElementType("OR_RBRACE") // for |}

  // Operators
  @JvmField
  val LT: IElementType = JSElementType("LT")

  @JvmField
  val GT: IElementType = JSElementType("GT")

  @JvmField
  val LE: IElementType = JSElementType("LE")

  @JvmField
  val GE: IElementType = JSElementType("GE")

  @JvmField
  val EQEQ: IElementType = JSElementType("EQEQ")

  @JvmField
  val NE: IElementType = JSElementType("NE")

  @JvmField
  val EQEQEQ: IElementType = JSElementType("EQEQEQ")

  @JvmField
  val NEQEQ: IElementType = JSElementType("NEQEQ")

  /**
   * PLUS comes from BaseJSTokenTypes and is a member of ASSOC_OPERATIONS, ADDITIVE_OPERATIONS and
   * UNARY_OPERATIONS. In OPERATIONS it still counts once, since a TokenSet only records
   * membership.
   */
  @JvmField
  val PLUS: IElementType = BaseJSTokenTypes.PLUS

  @JvmField
  val MINUS: IElementType = JSElementType("MINUS")

  @JvmField
  val MULT: IElementType = JSElementType("MULT")

  /**
   * MULTMULT is in none of the basic operator groups. ARITHMETIC_OPERATIONS and OPERATIONS each
   * add it by an explicit TokenSet.create.
   */
  @JvmField
  val MULTMULT: IElementType = JSElementType("MULTMULT")  // **

  @JvmField
  val PERC: IElementType = JSElementType("PERC")

  @JvmField
  val PLUSPLUS: IElementType = JSElementType("PLUSPLUS")

  @JvmField
  val MINUSMINUS: IElementType = JSElementType("MINUSMINUS")

  @JvmField
  val LTLT: IElementType = JSElementType("LTLT")

  @JvmField
  val GTGT: IElementType = JSElementType("GTGT")

  @JvmField
  val GTGTGT: IElementType = JSElementType("GTGTGT")

  @JvmField
  val AND: IElementType = JSElementType("AND")

  @JvmField
  val OR: IElementType = JSElementType("OR")

  @JvmField
  val XOR: IElementType = JSElementType("XOR")

  @JvmField
  val EXCL: IElementType = JSElementType("EXCL")

  @JvmField
  val TILDE: IElementType = JSElementType("TILDE")

  @JvmField
  val ANDAND: IElementType = JSElementType("ANDAND")

  /**
   * AND_AND_EQ, OR_OR_EQ and QUEST_QUEST_EQ are members of ASSIGNMENT_MODIFYING_OPERATIONS
   * together with the compound arithmetic and bitwise assignments.
   */
  @JvmField
  val AND_AND_EQ: IElementType = JSElementType("AND_AND_EQ") // &&=, logical assignment operator

  @JvmField
  val OROR: IElementType = JSElementType("OROR")

  @JvmField
  val OR_OR_EQ: IElementType = JSElementType("OR_OR_EQ")     // ||=, logical assignment operator

  @JvmField
  val QUEST: IElementType = JSElementType("QUEST")

  /**
   * QUEST_QUEST reaches OPERATIONS only through the explicit extra set there. It is not in
   * ASSOC_OPERATIONS or BOOLEAN_RESULT_OPERATIONS.
   */
  @JvmField
  val QUEST_QUEST: IElementType = JSElementType("QUEST_QUEST")

  @JvmField
  val QUEST_QUEST_EQ: IElementType = JSElementType("QUEST_QUEST_EQ") // ??= logical assignment operator

  @JvmField
  val COLON: IElementType = JSElementType("COLON")

  /**
   * EQ is the only member that ASSIGNMENT_OPERATIONS has beyond ASSIGNMENT_MODIFYING_OPERATIONS.
   */
  @JvmField
  val EQ: IElementType = JSEqualElementType()

  @JvmField
  val PLUSEQ: IElementType = JSElementType("PLUSEQ")

  @JvmField
  val MINUSEQ: IElementType = JSElementType("MINUSEQ")

  @JvmField
  val MULTEQ: IElementType = JSElementType("MULTEQ")

  @JvmField
  val MULTMULTEQ: IElementType = JSElementType("MULTMULTEQ")

  @JvmField
  val PERCEQ: IElementType = JSElementType("PERCEQ")

  @JvmField
  val LTLTEQ: IElementType = JSElementType("LTLTEQ")

  @JvmField
  val GTGTEQ: IElementType = JSElementType("GTGTEQ")

  @JvmField
  val GTGTGTEQ: IElementType = JSElementType("GTGTGTEQ")

  @JvmField
  val ANDEQ: IElementType = JSElementType("ANDEQ")

  @JvmField
  val OREQ: IElementType = JSElementType("OREQ")

  @JvmField
  val XOREQ: IElementType = JSElementType("XOREQ")

  @JvmField
  val DIV: IElementType = JSElementType("DIV")

  @JvmField
  val DIVEQ: IElementType = JSElementType("DIVEQ")

  /**
   * BACKQUOTE, DOLLAR and SHARP are members of none of the TokenSets in this object.
   */
  @JvmField
  val BACKQUOTE: IElementType = JSElementType("BACKQUOTE")

  @JvmField
  val DOLLAR: IElementType = JSElementType("DOLLAR")

  /**
   * EQGT and MINUSGT together form ARROWS.
   */
  @JvmField
  val EQGT: IElementType = JSElementType("EQGT")

  @JvmField
  val MINUSGT: IElementType = JSElementType("MINUSGT")

  @JvmField
  val SHARP: IElementType = JSElementType("SHARP")

  /**
   * PIPE is added to OPERATIONS explicitly and is separate from OR. Only OR is in
   * ASSOC_OPERATIONS.
   */
  @JvmField
  val PIPE: IElementType = JSElementType("PIPE")

  @JvmField
  val COLON_COLON: IElementType = JSElementType("COLON_COLON")

  // GWT
  @JvmField
  val GWT_FIELD_OR_METHOD: IElementType = JSElementType("GWT_FIELD_OR_METHOD")

  @JvmField
  val DOT_DOT: IElementType = JSElementType("DOT_DOT")

  @JvmField
  val DOT_DOT_DOT: IElementType = JSElementType("DOT_DOT_DOT")

  @JvmField
  val GENERIC_SIGNATURE_START: IElementType = JSElementType("GENERIC_SIGNATURE_START")

  @JvmField
  val AT: IElementType = JSElementType("AT")

  /**
   * Both CDATA markers are members of COMMENTS, so anything that skips that set skips them too.
   */
  @JvmField
  val CDATA_START: IElementType = JSElementType("CDATA_START")

  @JvmField
  val CDATA_END: IElementType = JSElementType("CDATA_END")

  @JvmField
  val HEREDOC_BOUND: IElementType = JSElementType("HEREDOC_BOUND")

  @JvmField
  val HEREDOC_BODY: IElementType = JSElementType("HEREDOC_BODY")

  // Token sets
  @JvmField
  val ASSOC_OPERATIONS: TokenSet = TokenSet.create(PLUS, MULT, AND, OR, XOR, OROR, ANDAND)

  @JvmField
  val EQUALITY_OPERATIONS: TokenSet = TokenSet.create(EQEQ, NE, EQEQEQ, NEQEQ)

  /**
   * The keywords INSTANCEOF and IN are members along with the four comparison symbols, so the set
   * holds 6 tokens.
   */
  @JvmField
  val RELATIONAL_OPERATIONS: TokenSet = TokenSet.create(LT, GT, LE, GE, INSTANCEOF_KEYWORD, IN_KEYWORD)

  @JvmField
  val ADDITIVE_OPERATIONS: TokenSet = TokenSet.create(PLUS, MINUS)

  @JvmField
  val MULTIPLICATIVE_OPERATIONS: TokenSet = TokenSet.create(MULT, DIV, PERC)

  @JvmField
  val SHIFT_OPERATIONS: TokenSet = TokenSet.create(LTLT, GTGT, GTGTGT)

  /**
   * The 10 members mix symbols with the keywords typeof, void, delete and await. PLUS and MINUS
   * are also in ADDITIVE_OPERATIONS, so the same token may be tested here in a prefix position.
   */
  @JvmField
  val UNARY_OPERATIONS: TokenSet = TokenSet.create(
    PLUS, MINUS, PLUSPLUS, MINUSMINUS, TILDE, EXCL, TYPEOF_KEYWORD, VOID_KEYWORD, DELETE_KEYWORD, AWAIT_KEYWORD
  )

  /**
   * The set has 15 members: 11 compound arithmetic, shift and bitwise assignments, plus the four
   * logical and exponent forms listed on the second line.
   */
  @JvmField
  val ASSIGNMENT_MODIFYING_OPERATIONS: TokenSet = TokenSet.create(
    PLUSEQ, MINUSEQ, MULTEQ, PERCEQ, LTLTEQ, GTGTEQ, GTGTGTEQ, ANDEQ, OREQ, XOREQ, DIVEQ,
    OR_OR_EQ, AND_AND_EQ, MULTMULTEQ, QUEST_QUEST_EQ
  )


  /**
   * The result has 16 tokens: EQ plus the 15 modifying forms. orSet builds a new set, so it only
   * sees members that exist when this line runs.
   */
  @JvmField
  val ASSIGNMENT_OPERATIONS: TokenSet = TokenSet.orSet(TokenSet.create(EQ), ASSIGNMENT_MODIFYING_OPERATIONS)

  /**
   * The union covers the seven groups above and a few loose tokens, among them COMMA, COLON,
   * IS_KEYWORD and AS_KEYWORD. Tokens found in several groups, like PLUS or IN_KEYWORD, still
   * count once.
   */
  @JvmField
  val OPERATIONS: TokenSet = TokenSet.orSet(
    ASSOC_OPERATIONS, EQUALITY_OPERATIONS, RELATIONAL_OPERATIONS, ADDITIVE_OPERATIONS,
    MULTIPLICATIVE_OPERATIONS, SHIFT_OPERATIONS, UNARY_OPERATIONS, ASSIGNMENT_OPERATIONS,
    TokenSet.create(QUEST, COLON, COMMA, IS_KEYWORD, AS_KEYWORD, PIPE, MULTMULT, QUEST_QUEST)
  )

  /**
   * The 9 members are PLUS, MINUS, MULT, DIV, PERC, the three shifts and MULTMULT. Bitwise AND, OR
   * and XOR are not included.
   */
  @JvmField
  val ARITHMETIC_OPERATIONS: TokenSet = TokenSet.orSet(
    ADDITIVE_OPERATIONS, MULTIPLICATIVE_OPERATIONS, SHIFT_OPERATIONS, TokenSet.create(MULTMULT)
  )

  /**
   * The union has 11 members: the 6 relational tokens, the 4 equality tokens and IS_KEYWORD.
   */
  @JvmField
  val BOOLEAN_RESULT_OPERATIONS: TokenSet = TokenSet.orSet(
    RELATIONAL_OPERATIONS, EQUALITY_OPERATIONS, TokenSet.create(IS_KEYWORD)
  )

  /**
   * Besides true comment tokens, this set holds the CDATA markers, XML_TAG_WHITE_SPACE and
   * JSP_TEXT, so every membership check against it treats those as comments too.
   */
  @JvmField
  val COMMENTS: TokenSet = TokenSet.create(
    END_OF_LINE_COMMENT, DOC_COMMENT, C_STYLE_COMMENT, XML_STYLE_COMMENT, CDATA_START, CDATA_END,
    XML_STYLE_COMMENT_START, XML_TAG_WHITE_SPACE, JSP_TEXT
  )

  @JvmField
  val END_OF_LINE_COMMENTS: TokenSet = TokenSet.create(END_OF_LINE_COMMENT)

  /**
   * This union of COMMENTS with the parser whitespace set is built once here. It has to stay after
   * both of its parts.
   */
  @JvmField
  val COMMENTS_AND_WHITESPACES: TokenSet = TokenSet.orSet(COMMENTS, PARSER_WHITE_SPACE_TOKENS)

  /**
   * PUBLIC_KEYWORD, PROTECTED_KEYWORD, PRIVATE_KEYWORD and INTERNAL_KEYWORD are also in
   * ACCESS_MODIFIERS, which is a subset of this set. IN_KEYWORD and OUT_KEYWORD are members here
   * as well as in TYPE_PARAMETER_MODIFIERS.
   */
  @JvmField
  val MODIFIERS: TokenSet =
    TokenSet.create(PUBLIC_KEYWORD, STATIC_KEYWORD, OVERRIDE_KEYWORD, PROTECTED_KEYWORD, PRIVATE_KEYWORD, INTERNAL_KEYWORD, DYNAMIC_KEYWORD,
                    FINAL_KEYWORD, NATIVE_KEYWORD, ASYNC_KEYWORD, VIRTUAL_KEYWORD, EXPORT_KEYWORD, DECLARE_KEYWORD, ABSTRACT_KEYWORD,
                    READONLY_KEYWORD, IN_KEYWORD, OUT_KEYWORD)

  /** The casing keywords of a template literal type span. */
  @JvmField
  val TEMPLATE_CASING_MODIFIERS: TokenSet =
    TokenSet.create(UPPERCASE_KEYWORD, LOWERCASE_KEYWORD, CAPITALIZE_KEYWORD, UNCAPITALIZE_KEYWORD)

  @JvmField
  val ACCESS_MODIFIERS: TokenSet = TokenSet.create(PUBLIC_KEYWORD, PROTECTED_KEYWORD, PRIVATE_KEYWORD, INTERNAL_KEYWORD)

  /**
   * CONST_KEYWORD is a member here and also in VAR_MODIFIERS_WITHOUT_USING.
   */
  @JvmField
  val TYPE_PARAMETER_MODIFIERS: TokenSet = TokenSet.create(CONST_KEYWORD, IN_KEYWORD, OUT_KEYWORD)

  @JvmField
  val VAR_MODIFIERS_WITHOUT_USING: TokenSet = TokenSet.create(VAR_KEYWORD, LET_KEYWORD, CONST_KEYWORD)

  /**
   * The result holds VAR_KEYWORD, LET_KEYWORD, CONST_KEYWORD and USING_KEYWORD.
   */
  @JvmField
  val VAR_MODIFIERS: TokenSet = TokenSet.orSet(VAR_MODIFIERS_WITHOUT_USING, TokenSet.create(USING_KEYWORD))

  @JvmField
  val STRING_LITERALS: TokenSet = TokenSet.create(STRING_LITERAL, SINGLE_QUOTE_STRING_LITERAL)

  @JvmField
  val BOOLEAN_LITERALS: TokenSet = TokenSet.create(TRUE_KEYWORD, FALSE_KEYWORD)

  /**
   * Boolean, null and template tokens are not members. BOOLEAN_LITERALS is kept apart.
   */
  @JvmField
  val LITERALS: TokenSet = TokenSet.create(STRING_LITERAL, SINGLE_QUOTE_STRING_LITERAL, NUMERIC_LITERAL, REGEXP_LITERAL)

  @JvmField
  val ARROWS: TokenSet = TokenSet.create(EQGT, MINUSGT)

  @JvmField
  val GET_SET: TokenSet = TokenSet.create(GET_KEYWORD, SET_KEYWORD)

  /** Tokens that name a binding: identifiers and the contextual keywords get and set. */
  @JvmField
  val IDENTIFIER_TOKENS_SET: TokenSet = TokenSet.orSet(TokenSet.create(IDENTIFIER), GET_SET)

  /** Every keyword token. */
  @JvmField
  val KEYWORDS: TokenSet = TokenSet.create(
    BREAK_KEYWORD, CASE_KEYWORD, CATCH_KEYWORD, CONST_KEYWORD, CONTINUE_KEYWORD, DEBUGGER_KEYWORD, DELETE_KEYWORD,
    DEFAULT_KEYWORD, DO_KEYWORD, ELSE_KEYWORD, FINALLY_KEYWORD, FOR_KEYWORD, FUNCTION_KEYWORD, IF_KEYWORD,
    IN_KEYWORD, OUT_KEYWORD, INSTANCEOF_KEYWORD, OF_KEYWORD, NEW_KEYWORD, RETURN_KEYWORD, SWITCH_KEYWORD,
    THIS_KEYWORD, THROW_KEYWORD, TRY_KEYWORD, TYPEOF_KEYWORD, VAR_KEYWORD, VOID_KEYWORD, WHILE_KEYWORD,
    WITH_KEYWORD, PACKAGE_KEYWORD, IMPORT_KEYWORD, CLASS_KEYWORD, DECORATOR_KEYWORD, INTERFACE_KEYWORD,
    PUBLIC_KEYWORD, STATIC_KEYWORD, INTERNAL_KEYWORD, FINAL_KEYWORD, DYNAMIC_KEYWORD, NATIVE_KEYWORD,
    VIRTUAL_KEYWORD, AWAIT_KEYWORD, ENUM_KEYWORD, TYPE_KEYWORD, EXPORT_KEYWORD, MODULE_KEYWORD, GLOBAL_KEYWORD,
    DECLARE_KEYWORD, REQUIRE_KEYWORD, NUMBER_KEYWORD, STRING_KEYWORD, BOOLEAN_KEYWORD, ANY_KEYWORD, SYMBOL_KEYWORD,
    BIGINT_KEYWORD, FROM_KEYWORD, ABSTRACT_KEYWORD, READONLY_KEYWORD, NEVER_KEYWORD, UNKNOWN_KEYWORD,
    OBJECT_TYPE_KEYWORD, KEYOF_KEYWORD, INFER_KEYWORD, AWAITED_KEYWORD, INTRINSIC_KEYWORD, NAMESPACE_KEYWORD,
    EXTENDS_KEYWORD, IMPLEMENTS_KEYWORD, USE_KEYWORD, PRIVATE_KEYWORD, PROTECTED_KEYWORD, ACCESSOR_KEYWORD,
    OVERRIDE_KEYWORD, SUPER_KEYWORD, INCLUDE_KEYWORD, IS_KEYWORD, ASSERT_KEYWORD, ASSERTS_KEYWORD, AS_KEYWORD,
    SATISFIES_KEYWORD, GET_KEYWORD, SET_KEYWORD, EACH_KEYWORD, INT_KEYWORD, UINT_KEYWORD, ASYNC_KEYWORD,
    MIXED_KEYWORD, GOTO_KEYWORD, USING_KEYWORD, MIXINS_KEYWORD, OPAQUE_KEYWORD, PROTO_KEYWORD, ALIAS_KEYWORD,
    PROPERTY_KEYWORD, SIGNAL_KEYWORD, REAL_KEYWORD, REQUIRED_KEYWORD, PRAGMA_KEYWORD, SINGLETON_KEYWORD,
    LIST_KEYWORD, URL_KEYWORD, BOOL_KEYWORD, DOUBLE_KEYWORD, ON_KEYWORD, COMPONENT_KEYWORD, YIELD_KEYWORD,
    LET_KEYWORD, TRUE_KEYWORD, FALSE_KEYWORD, NULL_KEYWORD, UNDEFINED_KEYWORD)

  /** Tokens that may name a property: any identifier name (keywords too, as in o.delete()), string and numeric literals. */
  @JvmField
  val JS_PROPERTY_NAME_TOKENS_SET: TokenSet =
    TokenSet.orSet(TokenSet.create(IDENTIFIER), KEYWORDS, STRING_LITERALS, TokenSet.create(NUMERIC_LITERAL))

  /** Tokens that name a binding in TypeScript: identifiers and every contextual keyword the TypeScript lexer makes. */
  @JvmField
  val TS_IDENTIFIERS_TOKENS_SET: TokenSet = TokenSet.create(
    IDENTIFIER, TYPE_KEYWORD, MODULE_KEYWORD, NAMESPACE_KEYWORD, DECLARE_KEYWORD, GLOBAL_KEYWORD, REQUIRE_KEYWORD,
    GET_KEYWORD, SET_KEYWORD, FROM_KEYWORD, OF_KEYWORD, AS_KEYWORD, ASYNC_KEYWORD, READONLY_KEYWORD,
    ABSTRACT_KEYWORD, KEYOF_KEYWORD, INFER_KEYWORD, IS_KEYWORD, ASSERT_KEYWORD, ASSERTS_KEYWORD, ANY_KEYWORD,
    NUMBER_KEYWORD, STRING_KEYWORD, BOOLEAN_KEYWORD, SYMBOL_KEYWORD, BIGINT_KEYWORD, NEVER_KEYWORD, UNKNOWN_KEYWORD,
    OBJECT_TYPE_KEYWORD, SATISFIES_KEYWORD, ACCESSOR_KEYWORD, OVERRIDE_KEYWORD, OUT_KEYWORD, INTRINSIC_KEYWORD,
    AWAITED_KEYWORD, USING_KEYWORD, UNDEFINED_KEYWORD)

  /** Tokens that may name a property in TypeScript: any identifier name (keywords too), string and numeric literals. */
  @JvmField
  val TS_PROPERTY_NAME_TOKENS_SET: TokenSet = JS_PROPERTY_NAME_TOKENS_SET

  /**
   * Each set pairs the plain brace with its XML-literal form, so one membership test accepts
   * either opening or either closing brace.
   */
  @JvmField
  val LBRACES: TokenSet = TokenSet.create(LBRACE, XML_LBRACE)

  @JvmField
  val RBRACES: TokenSet = TokenSet.create(RBRACE, XML_RBRACE)
}

package com.intellij.lang.javascript;

import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lexer.FlexLexer;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import static com.intellij.lang.javascript.JSTokenTypes.*;

/**
 * The JavaScript scanner of every dialect; each dialect's lexer (_ECMA_6Lexer, _TSLexer, ...) is a subclass that names
 * its DialectOptionHolder, whose flags and features decide which words are keywords and whether markup is read.
 * A slash is a regular expression where an operand is expected and a division after one. Template strings and the
 * embedded expressions of JSX markup nest: the frames of that nesting travel in getNestedBlocksCount/clearState.
 * In highlighting mode JSX tags give the XML tokens of markup and single-quoted strings their own token; for the
 * parser, tags give the plain JavaScript tokens (LT, names, EQ, strings, DIV, GT) that the parser remaps, and the
 * text between tags gives XML_TAG_CONTENT.
 */
%%

%public
%class _JavaScriptLexer
%implements FlexLexer
%function advance
%type IElementType
%unicode
%char
%ctorarg boolean highlightMode

%init{
  myHighlightMode = highlightMode;
  setDialect(DialectOptionHolder.OTHER);
%init}

%{
  /** A brace opened inside a nesting frame of the kinds below. */
  private static final int BRACE = 1;
  /** The braces of a template string's ${ }. */
  private static final int TEMPLATE_EXPR = 2;
  /** The braces of an expression in the text of a JSX element. */
  private static final int JSX_CONTENT_EXPR = 3;
  /** The braces of an expression inside a JSX tag (an attribute value or a spread). */
  private static final int JSX_TAG_EXPR = 4;
  /** An open JSX element whose content is being read. */
  private static final int JSX_ELEMENT = 5;
  /** Bits of one frame in the nested blocks count, and the frames it can carry. */
  private static final int FRAME_BITS = 3;
  private static final int MAX_SAVED_FRAMES = 8;

  private static final Map<DialectOptionHolder, Map<String, IElementType>> ourKeywords = new EnumMap<>(DialectOptionHolder.class);

  /** Keywords after which an operand (so a regular expression or a tag) may follow. */
  private static final TokenSet OPERAND_EXPECTED_AFTER = TokenSet.create(
    BREAK_KEYWORD, CASE_KEYWORD, CATCH_KEYWORD, CONST_KEYWORD, CONTINUE_KEYWORD, DEBUGGER_KEYWORD, DELETE_KEYWORD,
    DEFAULT_KEYWORD, DO_KEYWORD, ELSE_KEYWORD, FINALLY_KEYWORD, FOR_KEYWORD, FUNCTION_KEYWORD, IF_KEYWORD, IN_KEYWORD,
    INSTANCEOF_KEYWORD, NEW_KEYWORD, RETURN_KEYWORD, SWITCH_KEYWORD, THROW_KEYWORD, TRY_KEYWORD, TYPEOF_KEYWORD,
    VAR_KEYWORD, VOID_KEYWORD, WHILE_KEYWORD, WITH_KEYWORD, CLASS_KEYWORD, EXTENDS_KEYWORD, IMPORT_KEYWORD,
    EXPORT_KEYWORD, ENUM_KEYWORD, LET_KEYWORD, YIELD_KEYWORD, AWAIT_KEYWORD, OF_KEYWORD, AS_KEYWORD, IS_KEYWORD,
    SATISFIES_KEYWORD, KEYOF_KEYWORD, IMPLEMENTS_KEYWORD, INTERFACE_KEYWORD, EACH_KEYWORD);

  private boolean myHighlightMode;
  private DialectOptionHolder myDialect;
  private Map<String, IElementType> myKeywords;
  private boolean myJsx;
  private CharSequence myBuffer = "";
  private int myStart;
  private int myBufferEnd;
  /** The open nesting frames, innermost last. */
  private int[] myFrames = new int[16];
  private int myFrameCount;

  public _JavaScriptLexer(java.io.Reader in, boolean highlightMode, DialectOptionHolder dialect) {
    this(in, highlightMode);
    setDialect(dialect);
  }

  private void setDialect(DialectOptionHolder dialect) {
    myDialect = dialect;
    myKeywords = keywords(dialect);
    myJsx = dialect.isJSX || dialect.hasFeature(JSLanguageFeature.E4X);
  }

  private static synchronized Map<String, IElementType> keywords(DialectOptionHolder dialect) {
    return ourKeywords.computeIfAbsent(dialect, _JavaScriptLexer::computeKeywords);
  }

  private static Map<String, IElementType> computeKeywords(DialectOptionHolder dialect) {
    Map<String, IElementType> map = new HashMap<>();
    add(map, BREAK_KEYWORD, CASE_KEYWORD, CATCH_KEYWORD, CONST_KEYWORD, CONTINUE_KEYWORD, DEBUGGER_KEYWORD, DELETE_KEYWORD,
        DEFAULT_KEYWORD, DO_KEYWORD, ELSE_KEYWORD, FINALLY_KEYWORD, FOR_KEYWORD, FUNCTION_KEYWORD, IF_KEYWORD, IN_KEYWORD,
        INSTANCEOF_KEYWORD, NEW_KEYWORD, RETURN_KEYWORD, SWITCH_KEYWORD, THIS_KEYWORD, THROW_KEYWORD, TRY_KEYWORD,
        TYPEOF_KEYWORD, VAR_KEYWORD, VOID_KEYWORD, WHILE_KEYWORD, WITH_KEYWORD, TRUE_KEYWORD, FALSE_KEYWORD, NULL_KEYWORD,
        CLASS_KEYWORD, EXTENDS_KEYWORD, SUPER_KEYWORD, IMPORT_KEYWORD, EXPORT_KEYWORD, ENUM_KEYWORD);
    if (dialect.hasFeature(JSLanguageFeature.ACCESSORS)) add(map, GET_KEYWORD, SET_KEYWORD);
    if (dialect.hasFeature(JSLanguageFeature.FOR_EACH)) add(map, EACH_KEYWORD);
    if (dialect.hasFeature(JSLanguageFeature.LET_DEFINITIONS)) add(map, LET_KEYWORD);
    if (dialect.hasFeature(JSLanguageFeature.YIELD_GENERATORS)) add(map, YIELD_KEYWORD);
    if (dialect.hasFeature(JSLanguageFeature.FOR_OF)) add(map, OF_KEYWORD);
    if (dialect.hasFeature(JSLanguageFeature.ASYNC_AWAIT)) add(map, ASYNC_KEYWORD, AWAIT_KEYWORD);
    if (dialect.hasFeature(JSLanguageFeature.IMPORT_DECLARATIONS)) add(map, FROM_KEYWORD, AS_KEYWORD);
    if (dialect.hasFeature(JSLanguageFeature.CLASSES)) add(map, STATIC_KEYWORD);
    if (dialect.hasFeature(JSLanguageFeature.INTERFACES)) add(map, INTERFACE_KEYWORD, IMPLEMENTS_KEYWORD);
    if (dialect.isECMA4) {
      add(map, PACKAGE_KEYWORD, PUBLIC_KEYWORD, PRIVATE_KEYWORD, PROTECTED_KEYWORD, INTERNAL_KEYWORD, FINAL_KEYWORD,
          DYNAMIC_KEYWORD, NATIVE_KEYWORD, OVERRIDE_KEYWORD, VIRTUAL_KEYWORD, NAMESPACE_KEYWORD, INCLUDE_KEYWORD, USE_KEYWORD,
          IS_KEYWORD, AS_KEYWORD);
    }
    if (dialect.isTypeScript) {
      add(map, PUBLIC_KEYWORD, PRIVATE_KEYWORD, PROTECTED_KEYWORD, LET_KEYWORD, YIELD_KEYWORD, ASYNC_KEYWORD, AWAIT_KEYWORD,
          OF_KEYWORD, FROM_KEYWORD, AS_KEYWORD, STATIC_KEYWORD, INTERFACE_KEYWORD, IMPLEMENTS_KEYWORD);
      for (IElementType type : JSKeywordSets.TS_IDENTIFIERS_TOKENS_SET.getTypes()) {
        if (type != IDENTIFIER) add(map, type);
      }
    }
    if (dialect.isFlow) {
      add(map, TYPE_KEYWORD, DECLARE_KEYWORD, MODULE_KEYWORD, ANY_KEYWORD, NUMBER_KEYWORD, STRING_KEYWORD, BOOLEAN_KEYWORD,
          SYMBOL_KEYWORD);
    }
    return map;
  }

  private static void add(Map<String, IElementType> map, IElementType... keywords) {
    for (IElementType keyword : keywords) map.put(((JSKeywordElementType)keyword).getKeyword(), keyword);
  }

  public void reset(CharSequence buffer, int start, int end, int initialState) {
    myBuffer = buffer;
    myStart = start;
    myBufferEnd = end;
    myFrameCount = 0;
    yyreset(new java.io.Reader() {
      private int myOffset = start;

      @Override
      public int read(char[] chars, int off, int len) {
        if (myOffset >= end) return -1;
        int count = Math.min(len, end - myOffset);
        for (int i = 0; i < count; i++) chars[off + i] = buffer.charAt(myOffset++);
        return count;
      }

      @Override
      public void close() {
      }
    });
    yybegin(initialState);
  }

  public int getTokenStart() {
    return myStart + (int)yychar;
  }

  public int getTokenEnd() {
    return getTokenStart() + yylength();
  }

  /**
   * Restores the nesting frames that getNestedBlocksCount saved, after a reset.
   */
  public void clearState(int nestedBlocksCount) {
    myFrameCount = 0;
    int[] reversed = new int[MAX_SAVED_FRAMES];
    int count = 0;
    for (int rest = nestedBlocksCount; rest > 0 && count < MAX_SAVED_FRAMES; rest >>= FRAME_BITS) {
      reversed[count++] = rest & ((1 << FRAME_BITS) - 1);
    }
    for (int i = count - 1; i >= 0; i--) push(reversed[i]);
  }

  /**
   * The open nesting frames (template expressions, JSX elements and their expressions, braces inside them), the
   * innermost eight of them, one frame kind in each three bits: 0 outside any.
   */
  public int getNestedBlocksCount() {
    int result = 0;
    for (int i = Math.max(0, myFrameCount - MAX_SAVED_FRAMES); i < myFrameCount; i++) {
      result = (result << FRAME_BITS) | myFrames[i];
    }
    return result;
  }

  private void push(int frame) {
    if (myFrameCount == myFrames.length) myFrames = java.util.Arrays.copyOf(myFrames, myFrameCount * 2);
    myFrames[myFrameCount++] = frame;
  }

  private int top() {
    return myFrameCount == 0 ? 0 : myFrames[myFrameCount - 1];
  }

  private IElementType keywordOrIdentifier() {
    IElementType keyword = myKeywords.get(yytext().toString());
    if (keyword == null || yystate() == AFTER_DOT) {
      yybegin(AFTER_OPERAND);
      return keyword == null ? IDENTIFIER : keyword;
    }
    yybegin(OPERAND_EXPECTED_AFTER.contains(keyword) ? YYINITIAL : AFTER_OPERAND);
    return keyword;
  }

  private IElementType operand(IElementType type) {
    yybegin(AFTER_OPERAND);
    return type;
  }

  private IElementType operator(IElementType type) {
    yybegin(YYINITIAL);
    return type;
  }

  /** Shortens the token to its first n characters and gives the type. */
  private IElementType operator(int n, IElementType type) {
    yypushback(yylength() - n);
    return operator(type);
  }

  private IElementType lbrace() {
    if (myFrameCount > 0) push(BRACE);
    return operator(LBRACE);
  }

  private IElementType rbrace() {
    int frame = top();
    if (frame != 0 && frame != JSX_ELEMENT) myFrameCount--;
    yybegin(frame == TEMPLATE_EXPR ? TEMPLATE : frame == JSX_CONTENT_EXPR ? JSX_CONTENT : frame == JSX_TAG_EXPR ? JSX_TAG : YYINITIAL);
    return RBRACE;
  }

  private IElementType expressionInMarkup(int frame) {
    push(frame);
    yybegin(YYINITIAL);
    return LBRACE;
  }

  private char charAt(int offset) {
    return offset < myBufferEnd ? myBuffer.charAt(offset) : 0;
  }

  /**
   * Whether the '<' just read opens a tag: a name or '>' follows, in a dialect with markup. Where '<' may also open
   * type parameters (TypeScript, Flow), JSLexerUtil decides over the tokens that follow, read by a lexer of the same
   * dialect that reads no markup.
   */
  private boolean isTagStart() throws java.io.IOException {
    if (!myJsx) return false;
    char c = charAt(getTokenEnd());
    if (c != '>' && !Character.isJavaIdentifierStart(c)) return false;
    if (!myDialect.isTypeScript && !myDialect.isFlow) return true;
    _JavaScriptLexer lookAhead = new _JavaScriptLexer(null, false, myDialect);
    lookAhead.myJsx = false;
    lookAhead.reset(myBuffer, getTokenEnd(), myBufferEnd, YYINITIAL);
    return JSLexerUtil.shouldLexTag(myDialect.isFlow, lookAhead);
  }

  /** A '<' that opens a tag: its name (or '>' of a fragment) follows. */
  private IElementType tagStart() {
    yybegin(JSX_START_NAME);
    return myHighlightMode ? XML_START_TAG_START : LT;
  }

  /** The tag of the innermost element ended: back to its parent's content or to the code around the markup. */
  private void markupEnded() {
    yybegin(top() == JSX_ELEMENT ? JSX_CONTENT : AFTER_OPERAND);
  }

  /** A name in a tag: with highlighting the whole dotted name, for the parser each part and dot on its own. */
  private IElementType tagName(boolean attribute, int nextState) {
    String text = yytext().toString();
    int dot = text.indexOf('.');
    if (myHighlightMode || dot < 0) {
      yybegin(nextState);
    }
    else {
      yypushback(text.length() - dot);
    }
    return myHighlightMode ? (attribute ? XML_NAME : XML_TAG_NAME) : IDENTIFIER;
  }
%}

%eofval{
  return null;
%eofval}

LINE_TERMINATOR = \r | \n | \u2028 | \u2029
WHITE_SPACE_CHAR = [ \t\f\u000b\u00a0\ufeff] | {LINE_TERMINATOR}
WHITE_SPACE = {WHITE_SPACE_CHAR}+

UNICODE_ESCAPE = \\u ([0-9a-fA-F]{4} | \{ [0-9a-fA-F]+ \})
IDENTIFIER_START = [:jletter:] | {UNICODE_ESCAPE}
IDENTIFIER_PART = [:jletterdigit:] | {UNICODE_ESCAPE} | \u200c | \u200d
IDENTIFIER = {IDENTIFIER_START} {IDENTIFIER_PART}*

DIGITS = [0-9] [0-9_]*
EXPONENT = [eE] [+\-]? {DIGITS}
DECIMAL = ({DIGITS} "."? [0-9_]* | "." {DIGITS}) {EXPONENT}? | {DIGITS} "n"
HEX = 0 [xX] [0-9a-fA-F_]+ "n"?
BINARY = 0 [bB] [01_]+ "n"?
OCTAL = 0 [oO] [0-7_]+ "n"?
NUMBER = {DECIMAL} | {HEX} | {BINARY} | {OCTAL}

DOUBLE_QUOTED = \" ([^\\\"\r\n] | \\[^])* (\" | \\)?
SINGLE_QUOTED = \' ([^\\\'\r\n] | \\[^])* (\' | \\)?

REGEX_CLASS = "[" ([^\\\]\r\n] | \\[^\r\n])* "]"
REGEXP = "/" ([^*\\/\r\n\[] | \\[^\r\n] | {REGEX_CLASS}) ([^\\/\r\n\[] | \\[^\r\n] | {REGEX_CLASS})* "/" [:jletterdigit:]*

END_OF_LINE_COMMENT = "//" [^\r\n\u2028\u2029]*
BLOCK_COMMENT = "/*" ([^*] | "*"+ [^*/])* ("*"+ "/" | "*"*)

JSX_NAME = {IDENTIFIER} ([\-:] | {IDENTIFIER_PART})* ("." {IDENTIFIER} ([\-:] | {IDENTIFIER_PART})*)*
JSX_TEXT = [^<{ \t\f\r\n\u00a0] ([^<{]* [^<{ \t\f\r\n\u00a0])?

%state AFTER_OPERAND, AFTER_DOT, TEMPLATE, TEMPLATE_DOLLAR
%state JSX_START_NAME, JSX_TAG, JSX_EMPTY_END, JSX_CONTENT, JSX_END_SLASH, JSX_END_NAME, JSX_ATTR_DQ, JSX_ATTR_SQ

%%

<YYINITIAL, AFTER_OPERAND, AFTER_DOT> {
  {WHITE_SPACE}             { return WHITE_SPACE; }
  "#!" [^\r\n]*             { if (getTokenStart() == 0) return END_OF_LINE_COMMENT; return operator(1, SHARP); }
  {END_OF_LINE_COMMENT}     { return END_OF_LINE_COMMENT; }
  {BLOCK_COMMENT}           { return yylength() > 4 && yytext().charAt(2) == '*' ? DOC_COMMENT : C_STYLE_COMMENT; }

  {IDENTIFIER}              { return keywordOrIdentifier(); }
  "#" {IDENTIFIER}          { return operand(PRIVATE_IDENTIFIER); }
  {NUMBER}                  { return operand(NUMERIC_LITERAL); }
  {DOUBLE_QUOTED}           { return operand(STRING_LITERAL); }
  {SINGLE_QUOTED}           { return operand(myHighlightMode ? SINGLE_QUOTE_STRING_LITERAL : STRING_LITERAL); }
  "`"                       { yybegin(TEMPLATE); return BACKQUOTE; }

  "{"                       { return lbrace(); }
  "}"                       { return rbrace(); }
  "{|"                      { if (myDialect.isFlow) return operator(LBRACE_OR); yypushback(1); return lbrace(); }
  "|}"                      { if (myDialect.isFlow) return operator(OR_RBRACE); return operator(1, OR); }
  "("                       { return operator(LPAR); }
  ")"                       { return operand(RPAR); }
  "["                       { return operator(LBRACKET); }
  "]"                       { return operand(RBRACKET); }
  ";"                       { return operator(SEMICOLON); }
  ","                       { return operator(COMMA); }
  "."                       { yybegin(AFTER_DOT); return DOT; }
  ".."                      { if (myDialect.hasFeature(JSLanguageFeature.E4X)) return operator(DOT_DOT); yypushback(1); yybegin(AFTER_DOT); return DOT; }
  "..."                     { return operator(DOT_DOT_DOT); }
  "?."                      { yybegin(AFTER_DOT); return ELVIS; }
  "?." [0-9]                { return operator(1, QUEST); }
  "?"                       { return operator(QUEST); }
  "??"                      { return operator(QUEST_QUEST); }
  "??="                     { return operator(QUEST_QUEST_EQ); }
  ":"                       { return operator(COLON); }
  "::"                      { if (myDialect.hasFeature(JSLanguageFeature.BIND_EXPRESSIONS) || myDialect.hasFeature(JSLanguageFeature.E4X)) return operator(COLON_COLON); return operator(1, COLON); }
  "@"                       { return operator(AT); }
  "#"                       { return operator(SHARP); }

  "="                       { return operator(EQ); }
  "=="                      { return operator(EQEQ); }
  "==="                     { return operator(EQEQEQ); }
  "!="                      { return operator(NE); }
  "!=="                     { return operator(NEQEQ); }
  "=>"                      { return operator(EQGT); }
  "<"                       { if (yystate() == YYINITIAL && isTagStart()) return tagStart(); return operator(LT); }
  "<="                      { return operator(LE); }
  "<<"                      { return operator(LTLT); }
  "<<="                     { return operator(LTLTEQ); }
  ">"                       { return operator(GT); }
  ">=" | ">>" | ">>=" | ">>>" | ">>>=" {
                              // TypeScript reads each '>' alone (a >> b and Array<Array<T>> alike); its parser joins them.
                              if (myDialect.isTypeScript) return operator(1, GT);
                              String text = yytext().toString();
                              return operator(text.equals(">=") ? GE : text.equals(">>") ? GTGT : text.equals(">>=") ? GTGTEQ :
                                              text.equals(">>>") ? GTGTGT : GTGTGTEQ);
                            }
  "+"                       { return operator(PLUS); }
  "-"                       { return operator(MINUS); }
  "*"                       { return operator(MULT); }
  "**"                      { return operator(MULTMULT); }
  "%"                       { return operator(PERC); }
  "++"                      { return yystate() == AFTER_OPERAND ? operand(PLUSPLUS) : operator(PLUSPLUS); }
  "--"                      { return yystate() == AFTER_OPERAND ? operand(MINUSMINUS) : operator(MINUSMINUS); }
  "+="                      { return operator(PLUSEQ); }
  "-="                      { return operator(MINUSEQ); }
  "*="                      { return operator(MULTEQ); }
  "**="                     { return operator(MULTMULTEQ); }
  "%="                      { return operator(PERCEQ); }
  "&"                       { return operator(AND); }
  "|"                       { return operator(OR); }
  "^"                       { return operator(XOR); }
  "&="                      { return operator(ANDEQ); }
  "|="                      { return operator(OREQ); }
  "^="                      { return operator(XOREQ); }
  "&&"                      { return operator(ANDAND); }
  "||"                      { return operator(OROR); }
  "&&="                     { return operator(AND_AND_EQ); }
  "||="                     { return operator(OR_OR_EQ); }
  "|>"                      { if (myDialect.hasFeature(JSLanguageFeature.PIPE_EXPRESSIONS)) return operator(PIPE); return operator(1, OR); }
  "!"                       { return operator(EXCL); }
  "~"                       { return operator(TILDE); }
  "/"                       { return operator(DIV); }
  "/="                      { return operator(DIVEQ); }
}

<YYINITIAL, AFTER_DOT> {
  {REGEXP}                  { return operand(REGEXP_LITERAL); }
  "<>"                      {
                              if (!myJsx) return operator(1, LT);
                              if (!myHighlightMode) { yypushback(1); return tagStart(); }
                              push(JSX_ELEMENT);
                              yybegin(JSX_CONTENT);
                              return XML_START_TAG_LIST;
                            }
}

<TEMPLATE> {
  "`"                       { return operand(BACKQUOTE); }
  "$" / "{"                 { yybegin(TEMPLATE_DOLLAR); return DOLLAR; }
  "$"                       { return STRING_TEMPLATE_PART; }
  ([^`$\\] | \\[^])+ | \\   { return STRING_TEMPLATE_PART; }
}

<TEMPLATE_DOLLAR> {
  "{"                       { push(TEMPLATE_EXPR); return operator(LBRACE); }
  [^]                       { yypushback(1); yybegin(TEMPLATE); }
}

<JSX_START_NAME> {
  {WHITE_SPACE}             { return myHighlightMode ? XML_TAG_WHITE_SPACE : WHITE_SPACE; }
  {JSX_NAME}                { return tagName(false, JSX_TAG); }
  "."                       { return DOT; }
  "{"                       { return expressionInMarkup(JSX_TAG_EXPR); }
  ">"                       { push(JSX_ELEMENT); yybegin(JSX_CONTENT); return myHighlightMode ? XML_TAG_END : GT; }
  [^]                       { yypushback(1); yybegin(JSX_TAG); }
}

<JSX_TAG> {
  {WHITE_SPACE}             { return myHighlightMode ? XML_TAG_WHITE_SPACE : WHITE_SPACE; }
  {END_OF_LINE_COMMENT}     { return END_OF_LINE_COMMENT; }
  {BLOCK_COMMENT}           { return C_STYLE_COMMENT; }
  {JSX_NAME}                { return tagName(true, JSX_TAG); }
  "="                       { return myHighlightMode ? XML_ATTR_EQUAL : EQ; }
  \" [^\"]* \"?             { if (!myHighlightMode) return STRING_LITERAL; yypushback(yylength() - 1); yybegin(JSX_ATTR_DQ); return XML_ATTR_VALUE_START; }
  \' [^\']* \'?             { if (!myHighlightMode) return STRING_LITERAL; yypushback(yylength() - 1); yybegin(JSX_ATTR_SQ); return XML_ATTR_VALUE_START; }
  "{"                       { return expressionInMarkup(JSX_TAG_EXPR); }
  "/>"                      { if (!myHighlightMode) { yypushback(1); yybegin(JSX_EMPTY_END); return DIV; } markupEnded(); return XML_EMPTY_TAG_END; }
  ">"                       { push(JSX_ELEMENT); yybegin(JSX_CONTENT); return myHighlightMode ? XML_TAG_END : GT; }
  [^]                       { return BAD_CHARACTER; }
}

<JSX_EMPTY_END> {
  ">"                       { markupEnded(); return GT; }
  [^]                       { yypushback(1); markupEnded(); }
}

<JSX_ATTR_DQ> {
  [^\"]+                    { return XML_ATTR_VALUE; }
  \"                        { yybegin(JSX_TAG); return XML_ATTR_VALUE_END; }
}

<JSX_ATTR_SQ> {
  [^\']+                    { return XML_ATTR_VALUE; }
  \'                        { yybegin(JSX_TAG); return XML_ATTR_VALUE_END; }
}

<JSX_CONTENT> {
  {WHITE_SPACE}             { return WHITE_SPACE; }
  {JSX_TEXT}                { return XML_TAG_CONTENT; }
  "{"                       { return expressionInMarkup(JSX_CONTENT_EXPR); }
  "<"                       { char c = charAt(getTokenEnd()); return c == '>' || Character.isJavaIdentifierStart(c) ? tagStart() : XML_TAG_CONTENT; }
  "<>"                      { if (!myHighlightMode) { yypushback(1); return tagStart(); } push(JSX_ELEMENT); return XML_START_TAG_LIST; }
  "</"                      { if (!myHighlightMode) { yypushback(1); yybegin(JSX_END_SLASH); return LT; } yybegin(JSX_END_NAME); return XML_END_TAG_START; }
  "</>"                     {
                              if (!myHighlightMode) { yypushback(2); yybegin(JSX_END_SLASH); return LT; }
                              if (top() == JSX_ELEMENT) myFrameCount--;
                              markupEnded();
                              return XML_END_TAG_LIST;
                            }
}

<JSX_END_SLASH> {
  "/"                       { yybegin(JSX_END_NAME); return DIV; }
  [^]                       { yypushback(1); yybegin(JSX_END_NAME); }
}

<JSX_END_NAME> {
  {WHITE_SPACE}             { return myHighlightMode ? XML_TAG_WHITE_SPACE : WHITE_SPACE; }
  {JSX_NAME}                { return tagName(false, JSX_END_NAME); }
  "."                       { return DOT; }
  ">"                       { if (top() == JSX_ELEMENT) myFrameCount--; markupEnded(); return myHighlightMode ? XML_TAG_END : GT; }
  [^]                       { yypushback(1); if (top() == JSX_ELEMENT) myFrameCount--; markupEnded(); }
}

[^]                         { return BAD_CHARACTER; }

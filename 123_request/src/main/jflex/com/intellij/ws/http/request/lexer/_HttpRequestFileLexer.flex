package com.intellij.ws.http.request.lexer;

import com.intellij.lexer.FlexLexer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;

import static com.intellij.ws.http.request.psi.HttpRequestElementTypes.*;

/**
 * The lexer of HTTP request files. The order of the states below fixes their numbers, which
 * HttpRequestMultipartManager names: IN_MULTIPART_BOUNDARY is 26, IN_MESSAGE_TEXT is 30.
 */
%%

%public
%class _HttpRequestFileLexer
%implements FlexLexer
%function advance
%type IElementType
%unicode
%char

%{
  private final HttpRequestMultipartManager myMultipartManager = new HttpRequestMultipartManager();
  private int myStateAfterVariable = IN_HOST;

  public _HttpRequestFileLexer() {
    this((java.io.Reader)null);
  }

  public void switchState(int state) {
    yybegin(state);
  }

  @Override
  public void reset(CharSequence buffer, int start, int end, int initialState) {
    // A restart inside a message keeps its boundary; a new text starts with none.
    if (start == 0) myMultipartManager.reset();
    yyreset(new java.io.StringReader(buffer.subSequence(start, end).toString()));
    yychar = start;
    yybegin(initialState);
  }

  @Override
  public int getTokenStart() {
    return (int)yychar;
  }

  @Override
  public int getTokenEnd() {
    return (int)yychar + yylength();
  }

  private IElementType variableStart() {
    myStateAfterVariable = yystate() == YYINITIAL ? IN_HOST : yystate();
    yybegin(IN_VARIABLE);
    return LBRACES;
  }

  private IElementType requestSeparator() {
    myMultipartManager.reset();
    yybegin(YYINITIAL);
    return REQUEST_SEPARATOR;
  }

  private IElementType fieldValue() {
    if (StringUtil.startsWithIgnoreCase(yytext().toString(), "multipart/")) myMultipartManager.start();
    myMultipartManager.trySetBoundary(this);
    return FIELD_VALUE;
  }
%}

EOL = \r\n | \r | \n
SPACE = [ \t]
LINE_TAIL = {SPACE}+ [^\r\n]*

%state IN_HOST
%state IN_PORT
%state IN_PATH
%state IN_QUERY
%state IN_QUERY_VALUE
%state IN_FRAGMENT
%state IN_PROTOCOL
%state IN_HEADER
%state IN_HEADER_VALUE
%state IN_INPUT_FILE_PATH
%state IN_DIFFERENCE_FILE_PATH
%state IN_HANDLER
%state IN_MULTIPART_BOUNDARY
%state IN_SCRIPT
%state IN_MESSAGE_TEXT
%state IN_VARIABLE

%%

<YYINITIAL> {
  ({SPACE} | {EOL})+          { return TokenType.WHITE_SPACE; }
  "###" [^\r\n]*              { return requestSeparator(); }
  "GET"                       { return GET; }
  "POST"                      { return POST; }
  "PUT"                       { return PUT; }
  "PATCH"                     { return PATCH; }
  "DELETE"                    { return DELETE; }
  "HEAD"                      { return HEAD; }
  "OPTIONS"                   { return OPTIONS; }
  "TRACE"                     { return TRACE; }
  "CONNECT"                   { return CONNECT; }
  "https" / "://"             { return HTTPS; }
  "http" / "://"              { return HTTP; }
  "://"                       { yybegin(IN_HOST); return SCHEME_SEPARATOR; }
  "/"                         { yybegin(IN_PATH); return SEPARATOR; }
  "{{"                        { return variableStart(); }
  [^\s/:?#{}]+                { yybegin(IN_HOST); return HOST_VALUE; }
}

<IN_HOST, IN_PORT, IN_PATH, IN_QUERY, IN_QUERY_VALUE, IN_FRAGMENT> {
  {SPACE}+                    { yybegin(IN_PROTOCOL); return TokenType.WHITE_SPACE; }
  {EOL}                       { yybegin(IN_HEADER); return TokenType.WHITE_SPACE; }
}

<IN_HOST, IN_PORT, IN_PATH, IN_QUERY, IN_QUERY_VALUE> {
  "{{"                        { return variableStart(); }
  "#"                         { yybegin(IN_FRAGMENT); return HASH; }
}

<IN_HOST, IN_PORT, IN_PATH> {
  "/"                         { yybegin(IN_PATH); return SEPARATOR; }
  "?"                         { yybegin(IN_QUERY); return QUESTION; }
}

<IN_HOST> {
  ":"                         { yybegin(IN_PORT); return COLON; }
  [^\s/:?#{}]+                { return HOST_VALUE; }
}

<IN_PORT> [^\s/?#{}]+         { return PORT_SEGMENT; }
<IN_PATH> [^\s/?#{}]+         { return SEGMENT; }

<IN_QUERY, IN_QUERY_VALUE> "&" { yybegin(IN_QUERY); return AND; }
<IN_QUERY> {
  "="                         { yybegin(IN_QUERY_VALUE); return EQUALS; }
  [^\s=&#{}]+                 { return QUERY_NAME; }
}
<IN_QUERY_VALUE> [^\s&#{}]+   { return QUERY_VALUE; }
<IN_FRAGMENT> [^\s]+          { return SEGMENT; }

<IN_VARIABLE> {
  "}}"                        { yybegin(myStateAfterVariable); return RBRACES; }
  [^\s{}]+                    { return IDENTIFIER; }
}

<IN_PROTOCOL> {
  "HTTP/" [0-9.]+             { return PROTOCOL; }
  {SPACE}+                    { return TokenType.WHITE_SPACE; }
  {EOL}                       { yybegin(IN_HEADER); return TokenType.WHITE_SPACE; }
}

<IN_HEADER, IN_MESSAGE_TEXT> {
  "###" [^\r\n]*              { return requestSeparator(); }
  "<>" / {LINE_TAIL}          { yybegin(IN_DIFFERENCE_FILE_PATH); return DIFFERENCE_SIGN; }
  "<" / {LINE_TAIL}           { yybegin(IN_INPUT_FILE_PATH); return INPUT_SIGN; }
  ">" / {LINE_TAIL}           { yybegin(IN_HANDLER); return OUTPUT_SIGN; }
}

<IN_HEADER> {
  {EOL}                       { yybegin(IN_MESSAGE_TEXT); return TokenType.WHITE_SPACE; }
  {SPACE}+                    { return TokenType.WHITE_SPACE; }
  ":"                         { yybegin(IN_HEADER_VALUE); return COLON; }
  [^\s:]+                     { return FIELD_NAME; }
}

<IN_HEADER_VALUE> {
  {EOL}                       { yybegin(IN_HEADER); return TokenType.WHITE_SPACE; }
  {SPACE}+                    { return TokenType.WHITE_SPACE; }
  ";"                         { return SEMICOLON; }
  "{{"                        { return variableStart(); }
  [^\s;{]+                    { return fieldValue(); }
}

<IN_MESSAGE_TEXT> {
  [^\r\n]+                    { return myMultipartManager.tryDetectBoundary(this); }
  {EOL}                       { return TokenType.WHITE_SPACE; }
}

<IN_MULTIPART_BOUNDARY> {
  {EOL}                       { yybegin(IN_HEADER); return TokenType.WHITE_SPACE; }
  [^\r\n]+                    { return MESSAGE_TEXT; }
}

<IN_INPUT_FILE_PATH, IN_DIFFERENCE_FILE_PATH, IN_HANDLER> {
  {SPACE}+                    { return TokenType.WHITE_SPACE; }
  {EOL}                       { yybegin(IN_MESSAGE_TEXT); return TokenType.WHITE_SPACE; }
}
<IN_INPUT_FILE_PATH> [^\s][^\r\n]* { yybegin(IN_MESSAGE_TEXT); return INPUT_FILE_PATH; }
<IN_DIFFERENCE_FILE_PATH> [^\s][^\r\n]* { yybegin(IN_MESSAGE_TEXT); return DIFFERENCE_FILE_PATH; }
<IN_HANDLER> {
  "<%"                        { yybegin(IN_SCRIPT); return START_SCRIPT_BRACE; }
  [^\s<][^\r\n]*              { yybegin(IN_MESSAGE_TEXT); return HANDLER_FILE_PATH; }
}

<IN_SCRIPT> {
  "%>"                        { yybegin(IN_MESSAGE_TEXT); return END_SCRIPT_BRACE; }
  [^%]+ | "%"                 { return HANDLER_SCRIPT; }
}

[^]                           { return TokenType.BAD_CHARACTER; }

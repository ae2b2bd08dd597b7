package com.intellij.docker.dockerFile.lexer;

import com.intellij.lexer.FlexLexer;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;

import static com.intellij.plugins.docker.dockerFile.lexer.DockerTokenTypes.*;

/**
 * The Dockerfile scanner. An instruction keyword counts only first on a line (or after ONBUILD,
 * and CMD after HEALTHCHECK); a backslash before the line end continues the line.
 */
%%

%public
%class _DockerLexer
%implements FlexLexer
%function advance
%type IElementType
%unicode
%char

%{
  private int myStart;
  /** The quote that opened the current string. */
  private char myQuote;
  /** Whether the reference in a string is the ${...} form. */
  private boolean myBraces;

  public void reset(CharSequence buffer, int start, int end, int initialState) {
    myStart = start;
    yyreset(new java.io.StringReader(buffer.subSequence(start, end).toString()));
    yybegin(initialState);
  }

  public int getTokenStart() {
    return myStart + (int)yychar;
  }

  public int getTokenEnd() {
    return getTokenStart() + yylength();
  }

  private static final java.util.Map<String, IElementType> KEYWORDS = new java.util.HashMap<>();
  static {
    for (IElementType keyword : DockerTokenTypeSets.COMMANDS.getTypes()) KEYWORDS.put(keyword.toString(), keyword);
  }

  private IElementType keywordOrIdentifier() {
    IElementType keyword = KEYWORDS.get(yytext().toString().toUpperCase(java.util.Locale.ROOT));
    if (keyword == null) {
      yybegin(ARGS);
      return IDENTIFIER;
    }
    yybegin(keyword == ONBUILD ? YYINITIAL : keyword == HEALTHCHECK ? HEALTH : ARGS);
    return keyword;
  }
%}

%eofval{
  return null;
%eofval}

EOL = \r\n | \r | \n
SPACE = [ \t\f]+
IDENT = [A-Za-z_][A-Za-z0-9_]*
INT = [0-9]+

%state ARGS, HEALTH, STRING, STRING_VAR

%%

<YYINITIAL> {
  {EOL} | {SPACE}          { return TokenType.WHITE_SPACE; }
  "#" [^\r\n]*             { return DockerTokenTypeSets.SINGLE_LINE_COMMENT; }
  {IDENT}                  { return keywordOrIdentifier(); }
  [^]                      { yypushback(1); yybegin(ARGS); }
}

<HEALTH> {
  {IDENT}                  { if (yytext().toString().equalsIgnoreCase("CMD")) { yybegin(ARGS); return CMD; } return IDENTIFIER; }
}

<ARGS, HEALTH> {
  "\\" {SPACE}? {EOL}      { return TokenType.WHITE_SPACE; }
  {EOL}                    { yybegin(YYINITIAL); return TokenType.WHITE_SPACE; }
  {SPACE}                  { return TokenType.WHITE_SPACE; }
  \" | \'                  { yybegin(STRING); myQuote = yytext().charAt(0); return QUOTE; }
  "$"                      { return DOLLAR; }
  "{"                      { return LCURLY; }
  "}"                      { return RCURLY; }
  "("                      { return LPAREN; }
  ")"                      { return RPAREN; }
  "["                      { return LBRACKET; }
  "]"                      { return RBRACKET; }
  ","                      { return COMMA; }
  "."                      { return DOT; }
  "="                      { return ASSIGN; }
  {INT} ("." {INT}) ("." {INT})+ { return VERSION_LITERAL; }
  {INT} "." {INT}          { return FLOATING_POINT_LITERAL; }
  {INT}                    { return INTEGER_LITERAL; }
  {IDENT}                  { return IDENTIFIER; }
  "&&" | "||" | ">>" | "<<" { return COMPOSITE_OPERATOR; }
  [-+*/:@!&|<>?%\^~]       { return SIMPLE_OPERATOR; }
  [^]                      { return OTHER_PUNCT; }
}

<STRING> {
  "$"                      { yybegin(STRING_VAR); myBraces = false; return DOLLAR; }
  \" | \'                  { if (yytext().charAt(0) == myQuote) { yybegin(ARGS); return QUOTE; } return STRING_PART; }
  {EOL}                    { yybegin(YYINITIAL); return TokenType.WHITE_SPACE; }
  ([^\"\'$\\\r\n] | \\[^\r\n] | \\{EOL})+ { return STRING_PART; }
  \\                       { return STRING_PART; }
}

<STRING_VAR> {
  "{"                      { myBraces = true; return LCURLY; }
  "}"                      { yybegin(STRING); return RCURLY; }
  {IDENT}                  { if (!myBraces) yybegin(STRING); return IDENTIFIER; }
  [-+*/:@!&|<>?%\^~]       { if (myBraces) return SIMPLE_OPERATOR; yypushback(1); yybegin(STRING); }
  [^]                      { yypushback(1); yybegin(STRING); }
}

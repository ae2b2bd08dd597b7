package org.jetbrains.plugins.slim.lexer;

import com.intellij.lexer.FlexLexer;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlTokenType;
import org.jetbrains.plugins.slim.SlimUtil;

import static org.jetbrains.plugins.slim.psi.SlimTokenTypes.*;

/**
 * The Slim scanner. A line starts with its indent (INDENT) and ends with EOL; Ruby code, with the
 * "-" or "=" marker that starts it, is one token of the outer language.
 */
%%

%public
%class _SlimLexer
%implements FlexLexer
%function advance
%type IElementType
%unicode
%char

%{
  private int myStart;
  /** The indent of the current line. */
  private int myLineIndent;
  /** The indent of the line of the current filter; deeper lines are its text. */
  private int myFilterIndent;
  /** The quote that opened the current attribute value. */
  private char myQuote;
  /** The start of the class or id name that follows ("." or "#"). */
  private char myShortcut;

  public void reset(CharSequence buffer, int start, int end, int initialState) {
    myStart = start;
    myLineIndent = 0;
    yyreset(new java.io.StringReader(buffer.subSequence(start, end).toString()));
    yybegin(initialState);
  }

  public int getTokenStart() {
    return myStart + (int)yychar;
  }

  public int getTokenEnd() {
    return getTokenStart() + yylength();
  }

  private static IElementType code() {
    return SlimUtil.getOuterLanguageTokenType();
  }
%}

%eofval{
  return null;
%eofval}

EOL = \r\n | \r | \n
SPACE = [ \t]+
NAME = [A-Za-z_][A-Za-z0-9_\-]*
REST = [^\r\n]*

%state LINE, TAG, ATTRS, ATTR_EQUALS, VALUE, STRING, INTERPOLATION, UNESCAPED_INTERPOLATION, PAREN_CODE, DOCTYPE_LINE, TEXT, FILTER_START, FILTER_TEXT

%%

<YYINITIAL> {
  {EOL}                    { return EOL; }
  {SPACE}                  { myLineIndent = yylength(); yybegin(LINE); return INDENT; }
  [^]                      { myLineIndent = 0; yypushback(1); yybegin(LINE); }
}

<LINE> {
  {SPACE}                  { return WHITESPACE; }
  "doctype" | "!!!"        { yybegin(DOCTYPE_LINE); return DOCTYPE_KWD; }
  [|'/] {REST}             { yybegin(TEXT); return XmlTokenType.XML_DATA_CHARACTERS; }
  [-=] {REST}              { yybegin(TEXT); return code(); }
  {NAME} ":" / [ \t]* {EOL} { myFilterIndent = myLineIndent; yybegin(FILTER_START); return FILTER; }
  {NAME}                   { yybegin(TAG); return XmlTokenType.XML_TAG_NAME; }
  [^]                      { yypushback(1); yybegin(TAG); }
}

<DOCTYPE_LINE> {
  {SPACE}                  { return WHITESPACE; }
  [^ \t\r\n] {REST}        { yybegin(TEXT); return DOCTYPE; }
}

<TAG> {
  "." {NAME}               { yypushback(yylength() - 1); myShortcut = '.'; return CLASS_START; }
  "#" {NAME}               { yypushback(yylength() - 1); myShortcut = '#'; return ID_START; }
  {SPACE}                  { yybegin(ATTRS); return WHITESPACE; }
}

<TAG, ATTRS> {
  ":"                      { yybegin(LINE); return COLON; }
  "=" {REST}               { yybegin(TEXT); return code(); }
}

<ATTRS> {
  {SPACE}                  { return WHITESPACE; }
  {NAME} / [ \t]* "="      { yybegin(ATTR_EQUALS); return ATTR_NAME; }
  [^\r\n]                  { yypushback(1); yybegin(TEXT); }
}

<TAG> {
  {NAME}                   { return myShortcut == '#' ? ID : CLASS; }
  [^\r\n]                  { yypushback(1); yybegin(TEXT); }
}

<ATTR_EQUALS> {
  {SPACE}                  { return WHITESPACE; }
  "="                      { yybegin(VALUE); return EQUALS; }
}

<VALUE> {
  {SPACE}                  { return WHITESPACE; }
  \" | \'                  { myQuote = yycharat(0); yybegin(STRING); return XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER; }
  "("                      { yybegin(PAREN_CODE); return OPEN_BRACE; }
  [^ \t\r\n\"'(]+          { yybegin(ATTRS); return code(); }
}

<STRING> {
  "#{{"                    { yybegin(UNESCAPED_INTERPOLATION); return UNESCAPED_INTERPOLATION_START; }
  "#{"                     { yybegin(INTERPOLATION); return INTERPOLATION_START; }
  \" | \'                  { if (yycharat(0) != myQuote) return STRING_LITERAL; yybegin(ATTRS); return XmlTokenType.XML_ATTRIBUTE_VALUE_END_DELIMITER; }
  ([^#\"'\\\r\n] | \\[^\r\n] | "#" [^{\r\n])+ { return STRING_LITERAL; }
  [#\\]                    { return STRING_LITERAL; }
}

<INTERPOLATION> {
  [^}\r\n]+                { return code(); }
  "}"                      { yybegin(STRING); return INTERPOLATION_END; }
}

<UNESCAPED_INTERPOLATION> {
  [^}\r\n]+                { return code(); }
  "}}"                     { yybegin(STRING); return UNESCAPED_INTERPOLATION_END; }
  "}"                      { return code(); }
}

<PAREN_CODE> {
  [^)]+                    { return code(); }
  ")"                      { yybegin(ATTRS); return CLOSE_BRACE; }
}

<TEXT> {
  [^\r\n]+                 { return XmlTokenType.XML_DATA_CHARACTERS; }
}

<FILTER_START> {
  [ \t]+ / {EOL}           { return WHITESPACE; }
  {EOL}                    { yybegin(FILTER_TEXT); return EOL; }
}

<FILTER_TEXT> {
  {EOL}                    { return EOL; }
  {SPACE} / [^ \t\r\n]     { if (yylength() <= myFilterIndent) { yypushback(yylength()); yybegin(YYINITIAL); }
                             else { yybegin(TEXT); return INDENT; } }
  {SPACE}                  { return WHITESPACE; }
  [^]                      { yypushback(1); yybegin(YYINITIAL); }
}

<LINE, TAG, ATTRS, VALUE, STRING, INTERPOLATION, UNESCAPED_INTERPOLATION, DOCTYPE_LINE, TEXT> {
  {EOL}                    { yybegin(YYINITIAL); return EOL; }
}

[^]                        { return com.intellij.psi.TokenType.BAD_CHARACTER; }

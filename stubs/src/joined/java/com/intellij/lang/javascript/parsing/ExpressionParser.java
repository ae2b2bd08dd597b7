// Stand-in for the host: the expression part of the JavaScript parser engine. Each parse method
// parses nothing and answers false; buildTokenElement wraps the current token in a node.
package com.intellij.lang.javascript.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.openapi.util.Key;
import com.intellij.psi.tree.IElementType;

public class ExpressionParser<T extends JavaScriptParser> extends JavaScriptParserBase<T> {
  /** Set while a lookahead must see tokens as the lexer gave them. */
  public static final Key<Boolean> PROHIBIT_TOKEN_REMAPPING = Key.create("PROHIBIT_TOKEN_REMAPPING");

  protected ExpressionParser(T parser) {
    super(parser);
  }

  public void parseExpression() {
  }

  public void parseScriptExpression() {
  }

  public boolean parseExpressionOptional() {
    return false;
  }

  public boolean parseExpressionOptional(boolean allowIn, boolean allowTypeAnnotation) {
    return false;
  }

  public boolean parseAssignmentExpression() {
    return false;
  }

  public boolean parseAssignmentExpression(boolean allowIn) {
    return false;
  }

  public boolean parseQualifiedTypeName() {
    return false;
  }

  public boolean parseQualifiedTypeName(boolean allowStar) {
    return false;
  }

  /** Parses one argument of a call; whether one was parsed. */
  protected boolean parseArgument() {
    return false;
  }

  /** Parses the name of an object or class property; whether the lexer advanced. */
  public boolean parsePropertyName() {
    return false;
  }

  public boolean tryParseType() {
    return false;
  }

  public void buildTokenElement(IElementType type) {
    PsiBuilder.Marker marker = builder.mark();
    builder.advanceLexer();
    marker.done(type);
  }
}

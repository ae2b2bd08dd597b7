// Stand-in for the host: the function and attribute part of the JavaScript parser engine. Each
// parse method parses nothing; the boolean ones answer false.
package com.intellij.lang.javascript.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.openapi.util.Key;
import com.intellij.psi.tree.IElementType;

public class FunctionParser<T extends JavaScriptParser> extends JavaScriptParserBase<T> {
  /** Set while a body whose methods must stay empty (an interface) is parsed. */
  public static final Key<String> methodsEmptinessKey = Key.create("methodsEmptinessKey");

  protected FunctionParser(T parser) {
    super(parser);
  }

  public void parseFunctionDeclaration() {
  }

  public void parseFunctionNoMarker(boolean expressionContext, PsiBuilder.Marker functionMarker) {
  }

  public boolean parseAttributesList() {
    return false;
  }

  public void parseAttributeWithoutBrackets() {
  }

  public boolean tryParseDestructuringPrimaryExpression(boolean isVariable) {
    return false;
  }

  public void tryParseTypeParameterList() {
  }

  /** Whether the token after '(' can start a parameter list: ')' of an empty one, a name, a rest '...' or a destructuring pattern. */
  protected boolean isValidFirstParameterStart(IElementType next) {
    return next == JSTokenTypes.RPAR || next == JSTokenTypes.DOT_DOT_DOT || next == JSTokenTypes.LBRACE || next == JSTokenTypes.LBRACKET ||
           myJavaScriptParser.isIdentifierName(next);
  }

  /** Whether the dialect allows a '(expression: Type)' cast: not plain JavaScript. */
  protected boolean supportsColonTypeCast() {
    return false;
  }
}

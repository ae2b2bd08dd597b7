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

  /** Where a function stands: a declaration among source elements, an expression, or an object or class property. */
  public enum Context { SOURCE_ELEMENT, EXPRESSION, PROPERTY }

  /** Parses the rest of a function under the marker; whether a function was parsed. */
  public boolean parseFunctionNoMarker(Context context, PsiBuilder.Marker functionMarker) {
    return false;
  }

  /** Parses a parenthesized parameter list; nothing is parsed here, so the result has errors. */
  public JSParsingResult parseParameterList(boolean funExpr) {
    return new JSParsingResult(true);
  }

  /** Parses the modifiers a dialect allows before a function expression: none here. */
  protected void parseFunctionExpressionAttributeList() {
  }

  /** Parses attributes written without brackets; whether any was parsed. */
  public boolean tryParseAttributesWithoutBrackets() {
    return false;
  }

  /** Whether the dialect takes annotations on functions. */
  public boolean hasSupportAnnotation() {
    return false;
  }

  /** Parses an arrow function under the marker; whether one was parsed. */
  public boolean parseArrowFunctionNoMarker(PsiBuilder.Marker arrowFunction) {
    return false;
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

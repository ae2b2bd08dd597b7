// Stand-in for the host: the function and attribute part of the JavaScript parser engine. Each
// parse method parses nothing; the boolean ones answer false.
package com.intellij.lang.javascript.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.openapi.util.Key;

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
}

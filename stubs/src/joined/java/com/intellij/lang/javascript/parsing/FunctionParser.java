// Stand-in for the host: the function and attribute part of the JavaScript parser engine. It parses a function's
// name, a plain parameter list (names, rest marks, types and initial values) and its body through the statement
// parser, an arrow function's parameters and body, and a declared array pattern of names; attributes and other
// destructuring parse nothing.
package com.intellij.lang.javascript.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.openapi.util.Key;
import com.intellij.psi.tree.IElementType;

public class FunctionParser<T extends JavaScriptParser> extends JavaScriptParserBase<T> {
  /** Set while a body whose methods must stay empty (an interface) is parsed. */
  public static final Key<String> methodsEmptinessKey = Key.create("methodsEmptinessKey");

  protected FunctionParser(T parser) {
    super(parser);
  }

  public void parseFunctionDeclaration() {
    PsiBuilder.Marker function = builder.mark();
    if (builder.getTokenType() == JSTokenTypes.ASYNC_KEYWORD) parseAttributesList();
    parseFunctionNoMarker(Context.SOURCE_ELEMENT, function);
  }

  public void parseFunctionNoMarker(boolean expressionContext, PsiBuilder.Marker functionMarker) {
    parseFunctionNoMarker(expressionContext ? Context.EXPRESSION : Context.SOURCE_ELEMENT, functionMarker);
  }

  /** Where a function stands: a declaration among source elements, an expression, or an object or class property. */
  public enum Context { SOURCE_ELEMENT, EXPRESSION, PROPERTY }

  /**
   * Parses the rest of a function under the marker: 'function', '*', 'get' or 'set' and the name where they stand,
   * the parameter list, the return type and the body; whether a function was parsed.
   */
  public boolean parseFunctionNoMarker(Context context, PsiBuilder.Marker functionMarker) {
    if (builder.getTokenType() == JSTokenTypes.FUNCTION_KEYWORD) builder.advanceLexer();
    if (builder.getTokenType() == JSTokenTypes.MULT) builder.advanceLexer();
    IElementType type = builder.getTokenType();
    if ((type == JSTokenTypes.GET_KEYWORD || type == JSTokenTypes.SET_KEYWORD) && myJavaScriptParser.isIdentifierName(builder.lookAhead(1))) {
      builder.advanceLexer();
    }
    if (myJavaScriptParser.isIdentifierName(builder.getTokenType())) {
      builder.advanceLexer();
    }
    else if (context == Context.SOURCE_ELEMENT && builder.getTokenType() != JSTokenTypes.LPAR) {
      builder.error(JavaScriptBundle.message("javascript.parser.message.expected.function.name"));
    }
    parseParameterList(context == Context.EXPRESSION);
    myJavaScriptParser.getTypeParser().tryParseFunctionReturnType();
    myJavaScriptParser.getStatementParser().parseFunctionBody();
    functionMarker.done(context == Context.EXPRESSION ? getFunctionExpressionElementType() : getFunctionDeclarationElementType());
    return true;
  }

  /** Parses a parenthesized list of plain parameters; the result has errors when no '(' starts it. */
  public JSParsingResult parseParameterList(boolean funExpr) {
    if (builder.getTokenType() != JSTokenTypes.LPAR) {
      builder.error(JavaScriptBundle.message("javascript.parser.message.expected.lparen"));
      return new JSParsingResult(true);
    }
    PsiBuilder.Marker list = builder.mark();
    builder.advanceLexer();
    boolean hasErrors = false;
    while (builder.getTokenType() != JSTokenTypes.RPAR && !builder.eof()) {
      PsiBuilder.Marker parameter = builder.mark();
      boolean propertyNameAllowed = parseParameterAttributeList();
      if (builder.getTokenType() == JSTokenTypes.DOT_DOT_DOT) builder.advanceLexer();
      if (isIdentifierToken(builder.getTokenType()) || propertyNameAllowed && myJavaScriptParser.isIdentifierName(builder.getTokenType())) {
        builder.advanceLexer();
        parseParameterOptionalMark();
        if (!myJavaScriptParser.getTypeParser().tryParseType()) myJavaScriptParser.getExpressionParser().tryParseType();
        if (builder.getTokenType() == JSTokenTypes.EQ && hasParameterInitializers()) {
          builder.advanceLexer();
          myJavaScriptParser.getExpressionParser().parseAssignmentExpression();
        }
        parameter.done(getParameterType());
      }
      else {
        builder.error(JavaScriptBundle.message("javascript.parser.message.expected.formal.parameter.name"));
        builder.advanceLexer();
        parameter.drop();
        hasErrors = true;
      }
      if (builder.getTokenType() == JSTokenTypes.COMMA) {
        builder.advanceLexer();
        if (builder.getTokenType() == JSTokenTypes.RPAR && !allowLastCommaInParameterList()) {
          builder.error(JavaScriptBundle.message("javascript.parser.message.expected.formal.parameter.name"));
        }
      }
    }
    hasErrors |= !checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen");
    list.done(JSStubElementTypes.PARAMETER_LIST);
    return new JSParsingResult(hasErrors);
  }

  /** Whether a ',' may end a parameter list: from ECMAScript 6 on. */
  protected boolean allowLastCommaInParameterList() {
    return isECMA6();
  }

  /** Parses the type of an arrow function's parameter; whether one was parsed. */
  protected boolean tryParseArrowFunctionParameterType() {
    return myJavaScriptParser.getTypeParser().tryParseType();
  }

  /** Whether a function declaration starts here: 'function', or 'async function'. */
  public boolean isFunctionDeclarationStart() {
    IElementType type = builder.getTokenType();
    return type == JSTokenTypes.FUNCTION_KEYWORD || type == JSTokenTypes.ASYNC_KEYWORD && builder.lookAhead(1) == JSTokenTypes.FUNCTION_KEYWORD;
  }

  /** Parses a parameter's modifiers; whether a property name may then name the parameter: none here. */
  protected boolean parseParameterAttributeList() {
    return false;
  }

  /** Parses the mark of an optional parameter: none here. */
  protected void parseParameterOptionalMark() {
  }

  /** Whether a parameter may have an initial value: from ECMAScript 6 on. */
  protected boolean hasParameterInitializers() {
    return isECMA6();
  }

  protected IElementType getParameterType() {
    return JSStubElementTypes.FORMAL_PARAMETER;
  }

  protected IElementType getFunctionExpressionElementType() {
    return JSStubElementTypes.FUNCTION_EXPRESSION;
  }

  protected IElementType getFunctionDeclarationElementType() {
    return JSStubElementTypes.FUNCTION_DECLARATION;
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

  /**
   * Parses an arrow function under the marker: one parameter name or a parameter list, '=>' and a block or
   * expression body; whether one was parsed (the marker is rolled back when not).
   */
  public boolean parseArrowFunctionNoMarker(PsiBuilder.Marker arrowFunction) {
    if (isIdentifierToken(builder.getTokenType()) && builder.lookAhead(1) == JSTokenTypes.EQGT) {
      PsiBuilder.Marker list = builder.mark();
      PsiBuilder.Marker parameter = builder.mark();
      builder.advanceLexer();
      parameter.done(JSStubElementTypes.FORMAL_PARAMETER);
      list.done(JSStubElementTypes.PARAMETER_LIST);
    }
    else if (builder.getTokenType() != JSTokenTypes.LPAR || parseParameterList(true).hasErrors()) {
      arrowFunction.rollbackTo();
      return false;
    }
    myJavaScriptParser.getTypeParser().tryParseArrowFunctionReturnType();
    checkMatches(builder, JSTokenTypes.EQGT, "javascript.parser.message.expected.eqgt");
    myJavaScriptParser.getStatementParser().parseBlockOrFunctionBody(StatementParser.BlockType.ARROW_FUNCTION_BODY);
    arrowFunction.done(JSStubElementTypes.FUNCTION_EXPRESSION);
    return true;
  }

  /** Parses a function expression; whether one was parsed. */
  public boolean parseFunctionExpression() {
    PsiBuilder.Marker function = builder.mark();
    parseFunctionExpressionAttributeList();
    return parseFunctionNoMarker(Context.EXPRESSION, function);
  }

  /** Parses an arrow function; whether one was parsed. */
  public boolean parseArrowFunction() {
    return parseArrowFunctionNoMarker(builder.mark());
  }

  public boolean parseAttributesList() {
    return false;
  }

  public void parseAttributeWithoutBrackets() {
  }

  /**
   * Parses a declared array pattern of names ('[a, , b]') and its initial value as one destructuring element; whether
   * one was parsed. Parameters and object patterns parse nothing here.
   */
  protected boolean tryParseDestructuringPrimaryExpression(boolean isVariable) {
    if (isVariable || builder.getTokenType() != JSTokenTypes.LBRACKET) return false;
    PsiBuilder.Marker element = builder.mark();
    PsiBuilder.Marker array = builder.mark();
    builder.advanceLexer();
    while (builder.getTokenType() != JSTokenTypes.RBRACKET && !builder.eof()) {
      if (isIdentifierToken(builder.getTokenType())) {
        PsiBuilder.Marker name = builder.mark();
        builder.advanceLexer();
        name.done(myJavaScriptParser.getStatementParser().isLocalVarContext() ? JSElementTypes.LOCAL_VARIABLE : JSStubElementTypes.VARIABLE);
      }
      else if (builder.getTokenType() != JSTokenTypes.COMMA) {
        builder.error(JavaScriptBundle.message("javascript.parser.message.expected.identifier"));
        builder.advanceLexer();
      }
      if (builder.getTokenType() == JSTokenTypes.COMMA) builder.advanceLexer();
    }
    checkMatches(builder, JSTokenTypes.RBRACKET, "javascript.parser.message.expected.rbracket");
    array.done(JSElementTypes.DESTRUCTURING_ARRAY);
    if (builder.getTokenType() == JSTokenTypes.EQ) {
      builder.advanceLexer();
      myJavaScriptParser.getExpressionParser().parseAssignmentExpression();
    }
    element.done(JSStubElementTypes.DESTRUCTURING_ELEMENT);
    return true;
  }

  /** Parses a '<...>' type parameter list: none here; whether it was well formed. */
  public boolean tryParseTypeParameterList() {
    return true;
  }

  /** Whether the token after '(' can start a parameter list: ')' of an empty one, a name, a rest '...' or a destructuring pattern. */
  protected boolean isValidFirstParameterStart(IElementType next) {
    return next == JSTokenTypes.RPAR || next == JSTokenTypes.DOT_DOT_DOT || next == JSTokenTypes.LBRACE || next == JSTokenTypes.LBRACKET ||
           myJavaScriptParser.isIdentifierName(next);
  }

  /** Whether the dialect allows a '(expression: Type)' cast: Flow does, plain JavaScript not. */
  protected boolean supportsColonTypeCast() {
    return myJavaScriptParser.getDialect().isFlow;
  }
}

package com.intellij.lang.javascript.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.openapi.util.Key;
import com.intellij.psi.tree.IElementType;

/**
 * The function part of the JavaScript parser engine: function declarations and expressions, methods and accessors,
 * parameter lists (rest parameters, destructuring patterns, types and default values), arrow functions and the
 * destructuring patterns of declarations; attributes are the dialects' own.
 */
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
   * the parameter list, the return type (through the dialect's type parser, else its expression parser) and the body;
   * whether a function was parsed.
   */
  public boolean parseFunctionNoMarker(Context context, PsiBuilder.Marker functionMarker) {
    if (builder.getTokenType() == JSTokenTypes.FUNCTION_KEYWORD) builder.advanceLexer();
    if (builder.getTokenType() == JSTokenTypes.MULT) builder.advanceLexer();
    IElementType type = builder.getTokenType();
    IElementType next = builder.lookAhead(1);
    if ((type == JSTokenTypes.GET_KEYWORD || type == JSTokenTypes.SET_KEYWORD) &&
        (myJavaScriptParser.isIdentifierName(next) || JSTokenTypes.STRING_LITERALS.contains(next) || next == JSTokenTypes.NUMERIC_LITERAL ||
         next == JSTokenTypes.LBRACKET || next == JSTokenTypes.PRIVATE_IDENTIFIER)) {
      builder.advanceLexer();
    }
    if (myJavaScriptParser.isIdentifierName(builder.getTokenType()) || builder.getTokenType() == JSTokenTypes.PRIVATE_IDENTIFIER) {
      builder.advanceLexer();
    }
    else if (builder.getTokenType() == JSTokenTypes.LBRACKET || context == Context.PROPERTY && builder.getTokenType() != JSTokenTypes.LPAR) {
      if (!myJavaScriptParser.getExpressionParser().parsePropertyName()) {
        builder.error(JavaScriptBundle.message("javascript.parser.message.expected.property.name"));
      }
    }
    else if (context == Context.SOURCE_ELEMENT && builder.getTokenType() != JSTokenTypes.LPAR) {
      builder.error(JavaScriptBundle.message("javascript.parser.message.expected.function.name"));
      // a class member's string or number name is passed over, so that its parameters and body are still its own
      if (JSTokenTypes.JS_PROPERTY_NAME_TOKENS_SET.contains(builder.getTokenType())) builder.advanceLexer();
    }
    parseParameterList(context == Context.EXPRESSION);
    if (!myJavaScriptParser.getTypeParser().tryParseFunctionReturnType()) myJavaScriptParser.getExpressionParser().tryParseType();
    myJavaScriptParser.getStatementParser().parseFunctionBody();
    functionMarker.done(context == Context.EXPRESSION ? getFunctionExpressionElementType() :
                        context == Context.PROPERTY ? ES6ElementTypes.FUNCTION_PROPERTY : getFunctionDeclarationElementType());
    if (context != Context.EXPRESSION) functionMarker.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, DO_NOT_INCLUDE_ANYTHING_AT_RIGHT);
    return true;
  }

  /**
   * Parses a parenthesized list of parameters (after the type parameters the dialect's type parser takes): each a name
   * or a destructuring pattern, after a '...' where it gathers the rest, with its optional type and default value; the
   * result has errors when no '(' starts it or a parameter is not well formed.
   */
  public JSParsingResult parseParameterList(boolean funExpr) {
    if (builder.getTokenType() == JSTokenTypes.LT) myJavaScriptParser.getTypeParser().tryParseTypeParameterList();
    if (builder.getTokenType() != JSTokenTypes.LPAR) {
      builder.error(JavaScriptBundle.message("javascript.parser.message.expected.lparen"));
      return new JSParsingResult(true);
    }
    PsiBuilder.Marker list = builder.mark();
    builder.advanceLexer();
    boolean hasErrors = false;
    while (builder.getTokenType() != JSTokenTypes.RPAR && !builder.eof()) {
      IElementType first = builder.getTokenType();
      if ((first == JSTokenTypes.LBRACE || first == JSTokenTypes.LBRACKET) && tryParseDestructuringPrimaryExpression(true)) {
        // the pattern, its type and its default value are the parameter
      }
      else {
        PsiBuilder.Marker parameter = builder.mark();
        boolean propertyNameAllowed = parseParameterAttributeList();
        if (builder.getTokenType() == JSTokenTypes.DOT_DOT_DOT) builder.advanceLexer();
        IElementType type = builder.getTokenType();
        if ((type == JSTokenTypes.LBRACE || type == JSTokenTypes.LBRACKET) && tryParseDestructuringPrimaryExpression(true)) {
          parameter.done(getParameterType());
        }
        else if (isIdentifierToken(type) || propertyNameAllowed && myJavaScriptParser.isIdentifierName(type)) {
          builder.advanceLexer();
          parseParameterOptionalMark();
          boolean typed = funExpr ? tryParseArrowFunctionParameterType() : myJavaScriptParser.getTypeParser().tryParseType();
          if (!typed) myJavaScriptParser.getExpressionParser().tryParseType();
          if (builder.getTokenType() == JSTokenTypes.EQ && hasParameterInitializers()) {
            builder.advanceLexer();
            if (!myJavaScriptParser.getExpressionParser().parseAssignmentExpression()) {
              builder.error(JavaScriptBundle.message("javascript.parser.message.expected.expression"));
              hasErrors = true;
            }
          }
          parameter.done(getParameterType());
        }
        else {
          builder.error(JavaScriptBundle.message("javascript.parser.message.expected.formal.parameter.name"));
          parameter.drop();
          hasErrors = true;
          if (type != JSTokenTypes.COMMA) {
            if (type == JSTokenTypes.LBRACE || type == JSTokenTypes.RBRACE || type == JSTokenTypes.SEMICOLON) break;
            builder.advanceLexer();
          }
        }
      }
      if (builder.getTokenType() == JSTokenTypes.COMMA) {
        builder.advanceLexer();
        if (builder.getTokenType() == JSTokenTypes.RPAR && !allowLastCommaInParameterList()) {
          builder.error(JavaScriptBundle.message("javascript.parser.message.expected.formal.parameter.name"));
          hasErrors = true;
        }
      }
      else if (builder.getTokenType() != JSTokenTypes.RPAR) {
        builder.error(JavaScriptBundle.message("javascript.parser.message.expected.comma.or.rparen"));
        hasErrors = true;
        break;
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
   * Parses an arrow function under the marker: one parameter name or a parameter list, its optional return type, '=>'
   * and a block or expression body; whether one was parsed (the marker is rolled back when not).
   */
  public boolean parseArrowFunctionNoMarker(PsiBuilder.Marker arrowFunction) {
    if (isIdentifierToken(builder.getTokenType()) && builder.lookAhead(1) == JSTokenTypes.EQGT) {
      PsiBuilder.Marker list = builder.mark();
      PsiBuilder.Marker parameter = builder.mark();
      builder.advanceLexer();
      parameter.done(getParameterType());
      list.done(JSStubElementTypes.PARAMETER_LIST);
    }
    else if (builder.getTokenType() != JSTokenTypes.LPAR && builder.getTokenType() != JSTokenTypes.LT || parseParameterList(true).hasErrors()) {
      arrowFunction.rollbackTo();
      return false;
    }
    if (!myJavaScriptParser.getTypeParser().tryParseArrowFunctionReturnType()) myJavaScriptParser.getExpressionParser().tryParseType();
    if (builder.getTokenType() != JSTokenTypes.EQGT || hasSemanticLinefeedBefore(builder)) {
      arrowFunction.rollbackTo();
      return false;
    }
    builder.advanceLexer(); // =>
    myJavaScriptParser.getStatementParser().parseBlockOrFunctionBody(StatementParser.BlockType.ARROW_FUNCTION_BODY);
    arrowFunction.done(getFunctionExpressionElementType());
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
   * Parses a destructuring pattern ('{...}' or '[...]') with its optional type and its initial or default value: in a
   * declaration as one destructuring element, in a parameter list as a destructuring parameter; whether one was parsed.
   */
  protected boolean tryParseDestructuringPrimaryExpression(boolean isParameter) {
    IElementType type = builder.getTokenType();
    if (type != JSTokenTypes.LBRACE && type != JSTokenTypes.LBRACKET) return false;
    PsiBuilder.Marker element = builder.mark();
    IElementType saved = builder.getUserData(ExpressionParser.DESTRUCTURING_VAR_TYPE);
    builder.putUserData(ExpressionParser.DESTRUCTURING_VAR_TYPE, null);
    try {
      myJavaScriptParser.getExpressionParser().parseDestructuringPattern();
    }
    finally {
      builder.putUserData(ExpressionParser.DESTRUCTURING_VAR_TYPE, saved);
    }
    if (!myJavaScriptParser.getTypeParser().tryParseType()) myJavaScriptParser.getExpressionParser().tryParseType();
    if (builder.getTokenType() == JSTokenTypes.EQ) {
      builder.advanceLexer();
      if (!myJavaScriptParser.getExpressionParser().parseAssignmentExpression()) {
        builder.error(JavaScriptBundle.message("javascript.parser.message.expected.expression"));
      }
    }
    element.done(isParameter ? JSStubElementTypes.DESTRUCTURING_PARAMETER : JSStubElementTypes.DESTRUCTURING_ELEMENT);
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

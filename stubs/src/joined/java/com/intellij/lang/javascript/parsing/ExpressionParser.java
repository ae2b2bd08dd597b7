// Stand-in for the host: the expression part of the JavaScript parser engine. It parses only the plainest
// expressions (names, literals, parentheses, 'new', calls, member accesses, binary operations without precedence,
// assignments and arrow functions); every other parse method parses nothing and answers false; buildTokenElement wraps
// the current token in a node.
package com.intellij.lang.javascript.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

public class ExpressionParser<T extends JavaScriptParser> extends JavaScriptParserBase<T> {
  /** Set while a lookahead must see tokens as the lexer gave them. */
  public static final Key<Boolean> PROHIBIT_TOKEN_REMAPPING = Key.create("PROHIBIT_TOKEN_REMAPPING");

  /** The element type a destructuring binding builds; a rest element in an object literal builds a reference. */
  public static final Key<IElementType> DESTRUCTURING_VAR_TYPE = Key.create("DESTRUCTURING_VAR_TYPE");

  private static final TokenSet LITERALS = TokenSet.create(JSTokenTypes.NUMERIC_LITERAL, JSTokenTypes.STRING_LITERAL,
                                                           JSTokenTypes.TRUE_KEYWORD, JSTokenTypes.FALSE_KEYWORD,
                                                           JSTokenTypes.NULL_KEYWORD);

  protected static final Logger LOG = Logger.getInstance(ExpressionParser.class);

  protected ExpressionParser(T parser) {
    super(parser);
  }

  public void parseExpression() {
    if (!parseExpressionOptional()) {
      builder.error(JavaScriptBundle.message("javascript.parser.message.expected.expression"));
    }
  }

  public void parseScriptExpression() {
  }

  public boolean parseExpressionOptional() {
    return parseExpressionOptional(true, false);
  }

  public boolean parseExpressionOptional(boolean allowIn, boolean allowTypeAnnotation) {
    return parseAssignmentExpression(allowIn, false);
  }

  public boolean parseAssignmentExpression() {
    return parseAssignmentExpression(true);
  }

  public boolean parseAssignmentExpression(boolean allowIn) {
    return parseAssignmentExpression(allowIn, false);
  }

  /** An arrow function, or an operand with an optional '=' and value. */
  protected boolean parseAssignmentExpression(boolean allowIn, boolean withinObjectLiteral) {
    IElementType first = builder.getTokenType();
    if ((isIdentifierToken(first) || first == JSTokenTypes.ASYNC_KEYWORD) && builder.lookAhead(1) == JSTokenTypes.EQGT ||
        JSArrowFunctionDetector.INSTANCE.isArrowFunctionExpression(builder, myJavaScriptParser.getFunctionParser())) {
      return myJavaScriptParser.getFunctionParser().parseArrowFunction();
    }
    PsiBuilder.Marker expr = builder.mark();
    if (!parseUnaryExpression()) {
      expr.drop();
      return false;
    }
    while (getCurrentBinarySignPriority(allowIn, true) > 0 || advanceIfRelationalOperation(allowIn) || advanceIfShiftOperation()) {
      if (!parseUnaryExpression()) {
        builder.error(JavaScriptBundle.message("javascript.parser.message.expected.expression"));
      }
      expr.done(JSElementTypes.BINARY_EXPRESSION);
      expr = expr.precede();
    }
    if (builder.getTokenType() == JSTokenTypes.EQ) {
      builder.advanceLexer();
      if (!parseAssignmentExpression(allowIn, withinObjectLiteral)) {
        builder.error(JavaScriptBundle.message("javascript.parser.message.expected.expression"));
      }
      expr.done(JSElementTypes.ASSIGNMENT_EXPRESSION);
    }
    else {
      expr.drop();
    }
    return true;
  }

  public boolean parsePrimaryExpression() {
    IElementType type = builder.getTokenType();
    if (type == JSTokenTypes.THIS_KEYWORD) {
      buildTokenElement(JSElementTypes.THIS_EXPRESSION);
    }
    else if (isIdentifierToken(type)) {
      buildTokenElement(JSElementTypes.REFERENCE_EXPRESSION);
    }
    else if (LITERALS.contains(type)) {
      buildTokenElement(JSStubElementTypes.LITERAL_EXPRESSION);
    }
    else if (type == JSTokenTypes.FUNCTION_KEYWORD) {
      return myJavaScriptParser.getFunctionParser().parseFunctionExpression();
    }
    else if (type == JSTokenTypes.LPAR) {
      parseParenthesizedExpression();
    }
    else if (type == JSTokenTypes.NEW_KEYWORD) {
      PsiBuilder.Marker expr = builder.mark();
      builder.advanceLexer();
      if (!parsePrimaryExpression()) {
        builder.error(JavaScriptBundle.message("javascript.parser.message.expected.expression"));
      }
      if (builder.getTokenType() == JSTokenTypes.LPAR) parseArgumentList();
      expr.done(getNewExpressionElementType());
    }
    else {
      return false;
    }
    return true;
  }

  /** '(', an expression and ')'. */
  protected void parseParenthesizedExpression() {
    PsiBuilder.Marker parens = builder.mark();
    builder.advanceLexer();
    parseExpression();
    checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen");
    parens.done(JSElementTypes.PARENTHESIZED_EXPRESSION);
  }

  protected IElementType getNewExpressionElementType() {
    return JSElementTypes.NEW_EXPRESSION;
  }

  /** Takes a relational operator ('in' only where allowed); whether one was taken. */
  protected boolean advanceIfRelationalOperation(boolean allowIn) {
    IElementType type = builder.getTokenType();
    if (JSTokenTypes.RELATIONAL_OPERATIONS.contains(type) && (allowIn || type != JSTokenTypes.IN_KEYWORD)) {
      builder.advanceLexer();
      return true;
    }
    return false;
  }

  /** Takes a shift operator; whether one was taken. */
  protected boolean advanceIfShiftOperation() {
    if (JSTokenTypes.SHIFT_OPERATIONS.contains(builder.getTokenType())) {
      builder.advanceLexer();
      return true;
    }
    return false;
  }

  /**
   * The priority of the binary operator at the current token (1 for '||' up to 9 for '*'), 0 when there is none;
   * with advance the operator is taken, relational and shift operators through their hooks.
   */
  protected int getCurrentBinarySignPriority(boolean allowIn, boolean advance) {
    IElementType type = builder.getTokenType();
    if (JSTokenTypes.RELATIONAL_OPERATIONS.contains(type) && (allowIn || type != JSTokenTypes.IN_KEYWORD)) {
      return !advance || advanceIfRelationalOperation(allowIn) ? 6 : 0;
    }
    if (JSTokenTypes.SHIFT_OPERATIONS.contains(type)) return !advance || advanceIfShiftOperation() ? 7 : 0;
    int priority = type == JSTokenTypes.OROR ? 1 : type == JSTokenTypes.ANDAND ? 2 : JSTokenTypes.EQUALITY_OPERATIONS.contains(type) ? 5 :
                   JSTokenTypes.ADDITIVE_OPERATIONS.contains(type) ? 8 : JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(type) ? 9 : 0;
    if (priority > 0 && advance) advanceIfOtherBinaryOperation();
    return priority;
  }

  private boolean advanceIfOtherBinaryOperation() {
    IElementType type = builder.getTokenType();
    if (JSTokenTypes.ADDITIVE_OPERATIONS.contains(type) || JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(type) ||
        JSTokenTypes.EQUALITY_OPERATIONS.contains(type) || type == JSTokenTypes.ANDAND || type == JSTokenTypes.OROR) {
      builder.advanceLexer();
      return true;
    }
    return false;
  }

  /** A dialect's own part of a member expression after its start (as type arguments); whether one was parsed. */
  protected boolean parseDialectSpecificMemberExpressionPart() {
    return false;
  }

  protected boolean parseUnaryExpression() {
    return parsePostfixExpression();
  }

  /** A primary expression followed by calls and member accesses. */
  protected boolean parsePostfixExpression() {
    PsiBuilder.Marker expr = builder.mark();
    if (!parsePrimaryExpression()) {
      expr.drop();
      return false;
    }
    while (true) {
      if (builder.getTokenType() == JSTokenTypes.DOT && myJavaScriptParser.isIdentifierName(builder.lookAhead(1))) {
        builder.advanceLexer();
        builder.advanceLexer();
        expr.done(JSElementTypes.REFERENCE_EXPRESSION);
      }
      else if (builder.getTokenType() == JSTokenTypes.LPAR) {
        parseArgumentList();
        expr.done(JSStubElementTypes.CALL_EXPRESSION);
      }
      else if (parseDialectSpecificMemberExpressionPart()) {
        continue;
      }
      else {
        expr.drop();
        return true;
      }
      expr = expr.precede();
    }
  }

  private void parseArgumentList() {
    PsiBuilder.Marker arguments = builder.mark();
    builder.advanceLexer();
    while (builder.getTokenType() != JSTokenTypes.RPAR && !builder.eof()) {
      if (!parseArgument()) {
        builder.error(JavaScriptBundle.message("javascript.parser.message.expected.expression"));
        builder.advanceLexer();
      }
      if (builder.getTokenType() == JSTokenTypes.COMMA) builder.advanceLexer();
    }
    checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen");
    arguments.done(JSElementTypes.ARGUMENT_LIST);
  }

  public boolean parseQualifiedTypeName() {
    return parseQualifiedTypeName(false);
  }

  /** A dotted name; its tail decides the node. */
  public boolean parseQualifiedTypeName(boolean allowStar) {
    if (!isIdentifierToken(builder.getTokenType())) return false;
    PsiBuilder.Marker expr = builder.mark();
    builder.advanceLexer();
    while (builder.getTokenType() == JSTokenTypes.DOT && myJavaScriptParser.isIdentifierName(builder.lookAhead(1))) {
      builder.advanceLexer();
      builder.advanceLexer();
    }
    return parseQualifiedTypeNameTail(expr);
  }

  /** Finishes a qualified type name under the marker, here as a reference; whether it was parsed. */
  protected boolean parseQualifiedTypeNameTail(PsiBuilder.Marker expr) {
    expr.done(JSElementTypes.REFERENCE_EXPRESSION);
    return true;
  }

  /** Parses one argument of a call; whether one was parsed. */
  protected boolean parseArgument() {
    return parseAssignmentExpression();
  }

  /** Parses the name of an object or class property (a name, string or number); whether the lexer advanced. */
  public boolean parsePropertyName() {
    IElementType type = builder.getTokenType();
    if (myJavaScriptParser.isIdentifierName(type) || type == JSTokenTypes.STRING_LITERAL || type == JSTokenTypes.NUMERIC_LITERAL) {
      builder.advanceLexer();
      return true;
    }
    return false;
  }

  public boolean tryParseType() {
    return false;
  }

  /** Parses one property of an object literal. */
  protected void parseProperty() {
  }

  /** Parses the ':' and value of an object literal property. */
  protected void parsePropertyInitializer() {
  }

  /** Whether the token can start a property of an object literal: a property name. */
  protected boolean isPropertyStart(IElementType elementType) {
    return JSKeywordSets.PROPERTY_NAMES.contains(elementType);
  }

  protected void parseDestructuringProperty() {
  }

  protected void parseDestructuringBindingIdentifier() {
  }

  protected void parseDestructuringArrayElement() {
  }

  /** Parses one element of an array literal; whether the lexer advanced. */
  protected boolean parseArrayElement(boolean first, Ref<IElementType> elementTypeRef) {
    return false;
  }

  public boolean parseType() {
    return false;
  }

  /** Parses a '<...>' type argument list under a node of the type; whether one was parsed. */
  protected boolean tryParseTypeArgumentList(boolean forceSyntacticContext, IElementType type) {
    return false;
  }

  public void buildTokenElement(IElementType type) {
    PsiBuilder.Marker marker = builder.mark();
    builder.advanceLexer();
    marker.done(type);
  }
}

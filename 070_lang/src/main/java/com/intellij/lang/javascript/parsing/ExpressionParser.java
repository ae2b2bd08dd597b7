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
import com.intellij.util.containers.Stack;

/**
 * The expression part of the JavaScript parser engine: comma, assignment, conditional, binary operations by priority,
 * unary, postfix, member, call and 'new' expressions, primary expressions (names, literals, template strings, object and
 * array literals, function and class expressions) and destructuring patterns. Every parse method leaves the builder on
 * the first token after what it took and answers whether it took anything.
 */
public class ExpressionParser<T extends JavaScriptParser> extends JavaScriptParserBase<T> {
  /** Set while a lookahead must see tokens as the lexer gave them. */
  public static final Key<Boolean> PROHIBIT_TOKEN_REMAPPING = Key.create("PROHIBIT_TOKEN_REMAPPING");

  /**
   * The element type a name in a destructuring pattern builds: a variable where none is set; a reference where the
   * pattern is the target of an assignment (and for a rest element in an object literal).
   */
  public static final Key<IElementType> DESTRUCTURING_VAR_TYPE = Key.create("DESTRUCTURING_VAR_TYPE");

  private static final TokenSet LITERALS = TokenSet.create(JSTokenTypes.NUMERIC_LITERAL, JSTokenTypes.STRING_LITERAL,
                                                           JSTokenTypes.SINGLE_QUOTE_STRING_LITERAL, JSTokenTypes.REGEXP_LITERAL,
                                                           JSTokenTypes.TRUE_KEYWORD, JSTokenTypes.FALSE_KEYWORD,
                                                           JSTokenTypes.NULL_KEYWORD, JSTokenTypes.UNDEFINED_KEYWORD);

  /** Tokens after which an optional operand (of 'yield') is absent. */
  private static final TokenSet EXPRESSION_ENDS = TokenSet.create(JSTokenTypes.RPAR, JSTokenTypes.RBRACKET, JSTokenTypes.RBRACE,
                                                                  JSTokenTypes.COMMA, JSTokenTypes.SEMICOLON, JSTokenTypes.COLON);

  /** The priority of '**', the highest binary one; it binds to the right. */
  private static final int EXPONENT_PRIORITY = 10;

  protected static final Logger LOG = Logger.getInstance(ExpressionParser.class);

  /** Where the last left-hand side expression parsed started and ended, and its type: an assignment's target. */
  private int myLhsStart = -1;
  private int myLhsEnd = -1;
  private IElementType myLhsType;

  /** Reads the XML literals of the dialects with markup, over the plain tokens the lexer gives in tags. */
  private final JSXmlParser myXmlParser;

  protected ExpressionParser(T parser) {
    super(parser);
    myXmlParser = new JSNonXmlTokensParser<>(parser);
  }

  public void parseExpression() {
    if (!parseExpressionOptional()) {
      builder.error(JavaScriptBundle.message("javascript.parser.message.expected.expression"));
    }
  }

  /** An expression standing alone as a script (as an embedded one): the expression and nothing else. */
  public void parseScriptExpression() {
    parseExpression();
    if (!builder.eof()) builder.error(JavaScriptBundle.message("javascript.parser.message.expected.eof"));
    while (!builder.eof()) builder.advanceLexer();
  }

  public boolean parseExpressionOptional() {
    return parseExpressionOptional(true, false);
  }

  /**
   * Assignment expressions separated by commas, a comma expression when more than one. Where a type annotation is
   * allowed (a Flow cast in parentheses), the caller takes the ':' and type that may follow.
   */
  public boolean parseExpressionOptional(boolean allowIn, boolean allowTypeAnnotation) {
    PsiBuilder.Marker expr = builder.mark();
    if (!parseAssignmentExpression(allowIn, false)) {
      expr.drop();
      return false;
    }
    while (builder.getTokenType() == JSTokenTypes.COMMA) {
      builder.advanceLexer();
      if (!parseAssignmentExpression(allowIn, false)) {
        builder.error(JavaScriptBundle.message("javascript.parser.message.expected.expression"));
      }
      expr.done(JSElementTypes.COMMA_EXPRESSION);
      expr = expr.precede();
    }
    expr.drop();
    return true;
  }

  public boolean parseAssignmentExpression() {
    return parseAssignmentExpression(true);
  }

  public boolean parseAssignmentExpression(boolean allowIn) {
    return parseAssignmentExpression(allowIn, false);
  }

  /**
   * An arrow function, a 'yield', a destructuring assignment, or a conditional expression with an optional assignment
   * operator ('=' or a compound one) and value, which binds to the right. A name or member access assigned with '='
   * becomes a definition.
   */
  protected boolean parseAssignmentExpression(boolean allowIn, boolean withinObjectLiteral) {
    IElementType first = builder.getTokenType();
    if ((isIdentifierToken(first) || first == JSTokenTypes.ASYNC_KEYWORD) && builder.lookAhead(1) == JSTokenTypes.EQGT ||
        (first == JSTokenTypes.LPAR || first == JSTokenTypes.LT) &&
        JSArrowFunctionDetector.INSTANCE.isArrowFunctionExpression(builder, myJavaScriptParser.getFunctionParser())) {
      if (myJavaScriptParser.getFunctionParser().parseArrowFunction()) return true;
    }
    if (first == JSTokenTypes.YIELD_KEYWORD) {
      return parseYieldExpression(allowIn);
    }
    if ((first == JSTokenTypes.LBRACKET || first == JSTokenTypes.LBRACE) && isDestructuringAssignment()) {
      PsiBuilder.Marker assignment = builder.mark();
      IElementType saved = builder.getUserData(DESTRUCTURING_VAR_TYPE);
      builder.putUserData(DESTRUCTURING_VAR_TYPE, JSElementTypes.REFERENCE_EXPRESSION);
      try {
        parseDestructuringPattern();
      }
      finally {
        builder.putUserData(DESTRUCTURING_VAR_TYPE, saved);
      }
      builder.advanceLexer(); // =
      if (!parseAssignmentExpression(allowIn, withinObjectLiteral)) {
        builder.error(JavaScriptBundle.message("javascript.parser.message.expected.expression"));
      }
      assignment.done(JSElementTypes.ASSIGNMENT_EXPRESSION);
      return true;
    }

    int start = builder.getCurrentOffset();
    PsiBuilder.Marker expr = builder.mark();
    if (!parseConditionalExpression(allowIn)) {
      expr.drop();
      return false;
    }
    IElementType operation = builder.getTokenType();
    if (!JSTokenTypes.ASSIGNMENT_OPERATIONS.contains(operation)) {
      expr.drop();
      return true;
    }
    if (operation == JSTokenTypes.EQ && myLhsStart == start && myLhsEnd == builder.getCurrentOffset() &&
        myLhsType == JSElementTypes.REFERENCE_EXPRESSION) {
      expr.done(JSStubElementTypes.DEFINITION_EXPRESSION);
      expr = expr.precede();
    }
    builder.advanceLexer();
    if (!parseAssignmentExpression(allowIn, withinObjectLiteral)) {
      builder.error(JavaScriptBundle.message("javascript.parser.message.expected.expression"));
    }
    expr.done(JSElementTypes.ASSIGNMENT_EXPRESSION);
    return true;
  }

  /** Whether a '[' or '{' here opens a pattern assigned with '=': the token after its closing bracket is '='. */
  private boolean isDestructuringAssignment() {
    if (!isECMA6()) return false;
    PsiBuilder.Marker lookahead = builder.mark();
    int depth = 0;
    try {
      do {
        IElementType type = builder.getTokenType();
        if (type == JSTokenTypes.LBRACKET || type == JSTokenTypes.LBRACE || type == JSTokenTypes.LPAR) depth++;
        else if (type == JSTokenTypes.RBRACKET || type == JSTokenTypes.RBRACE || type == JSTokenTypes.RPAR) depth--;
        builder.advanceLexer();
      }
      while (depth > 0 && !builder.eof());
      return depth == 0 && builder.getTokenType() == JSTokenTypes.EQ;
    }
    finally {
      lookahead.rollbackTo();
    }
  }

  /** 'yield', an optional '*' and the value, which is left out at a line break or where the expression ends. */
  protected boolean parseYieldExpression(boolean allowIn) {
    PsiBuilder.Marker yield = builder.mark();
    builder.advanceLexer(); // yield
    boolean delegate = builder.getTokenType() == JSTokenTypes.MULT;
    if (delegate) builder.advanceLexer();
    IElementType type = builder.getTokenType();
    if (delegate || type != null && !EXPRESSION_ENDS.contains(type) && !hasSemanticLinefeedBefore(builder)) {
      if (!parseAssignmentExpression(allowIn, false)) {
        builder.error(JavaScriptBundle.message("javascript.parser.message.expected.expression"));
      }
    }
    yield.done(JSElementTypes.YIELD_EXPRESSION);
    return true;
  }

  /** A binary expression with an optional '?', a value, ':' and an alternative. */
  protected boolean parseConditionalExpression(boolean allowIn) {
    PsiBuilder.Marker expr = builder.mark();
    if (!parseBinaryExpression(0, allowIn)) {
      expr.drop();
      return false;
    }
    if (builder.getTokenType() == JSTokenTypes.QUEST) {
      builder.advanceLexer();
      if (!parseAssignmentExpression(true, false)) {
        builder.error(JavaScriptBundle.message("javascript.parser.message.expected.expression"));
      }
      checkMatches(builder, JSTokenTypes.COLON, "javascript.parser.message.expected.colon");
      if (!parseAssignmentExpression(allowIn, false)) {
        builder.error(JavaScriptBundle.message("javascript.parser.message.expected.expression"));
      }
      expr.done(JSElementTypes.CONDITIONAL_EXPRESSION);
    }
    else {
      expr.drop();
    }
    return true;
  }

  /**
   * Unary expressions joined by binary operators of at least the given priority: an operator of higher priority binds
   * its operands first, one of the same priority groups to the left ('**' to the right).
   */
  private boolean parseBinaryExpression(int minPriority, boolean allowIn) {
    PsiBuilder.Marker expr = builder.mark();
    if (!parseUnaryExpression()) {
      expr.drop();
      return false;
    }
    while (true) {
      int priority = getCurrentBinarySignPriority(allowIn, false);
      if (priority < minPriority) break;
      getCurrentBinarySignPriority(allowIn, true);
      if (!parseBinaryExpression(priority == EXPONENT_PRIORITY ? priority : priority + 1, allowIn)) {
        builder.error(JavaScriptBundle.message("javascript.parser.message.expected.expression"));
      }
      expr.done(JSElementTypes.BINARY_EXPRESSION);
      expr = expr.precede();
    }
    expr.drop();
    return true;
  }

  public boolean parsePrimaryExpression() {
    IElementType type = builder.getTokenType();
    if (type == JSTokenTypes.THIS_KEYWORD) {
      buildTokenElement(JSElementTypes.THIS_EXPRESSION);
    }
    else if (type == JSTokenTypes.SUPER_KEYWORD) {
      buildTokenElement(JSElementTypes.SUPER_EXPRESSION);
    }
    else if (isIdentifierToken(type) || type == JSTokenTypes.AWAIT_KEYWORD || type == JSTokenTypes.PRIVATE_IDENTIFIER) {
      buildTokenElement(JSElementTypes.REFERENCE_EXPRESSION);
    }
    else if (LITERALS.contains(type)) {
      buildTokenElement(JSStubElementTypes.LITERAL_EXPRESSION);
    }
    else if (type == JSTokenTypes.BACKQUOTE) {
      PsiBuilder.Marker template = builder.mark();
      parseStringTemplate();
      template.done(JSStubElementTypes.STRING_TEMPLATE_EXPRESSION);
    }
    else if (type == JSTokenTypes.FUNCTION_KEYWORD) {
      return myJavaScriptParser.getFunctionParser().parseFunctionExpression();
    }
    else if (type == JSTokenTypes.CLASS_KEYWORD) {
      myJavaScriptParser.getStatementParser().parseClassNoMarker(builder.mark(), true);
    }
    else if (type == JSTokenTypes.LPAR) {
      parseParenthesizedExpression();
    }
    else if (type == JSTokenTypes.LBRACKET) {
      parseArrayLiteralExpression();
    }
    else if (type == JSTokenTypes.LBRACE) {
      parseObjectLiteralExpression();
    }
    else if (type == JSTokenTypes.NEW_KEYWORD) {
      parseNewExpression();
    }
    else if (type == JSTokenTypes.IMPORT_KEYWORD && builder.lookAhead(1) == JSTokenTypes.LPAR) {
      PsiBuilder.Marker call = builder.mark();
      builder.advanceLexer(); // import
      parseArgumentList();
      call.done(JSStubElementTypes.IMPORT_CALL);
    }
    else if (type == JSTokenTypes.IMPORT_KEYWORD && builder.lookAhead(1) == JSTokenTypes.DOT) {
      buildTokenElement(JSElementTypes.REFERENCE_EXPRESSION); // import.meta: the member part follows
    }
    else if (myJavaScriptParser.isXmlAllowed() && myXmlParser.isXmlTagStart(type)) {
      myXmlParser.parseTag(new Stack<>());
    }
    else {
      return false;
    }
    return true;
  }

  /** 'new', the constructor (a member expression without calls) and its optional arguments; 'new.target' is a reference. */
  private void parseNewExpression() {
    PsiBuilder.Marker expr = builder.mark();
    builder.advanceLexer(); // new
    if (builder.getTokenType() == JSTokenTypes.DOT) {
      builder.advanceLexer();
      checkMatches(builder, JSTokenTypes.IDENTIFIER, "javascript.parser.message.expected.name");
      expr.done(JSElementTypes.REFERENCE_EXPRESSION);
      return;
    }
    if (!parseMemberExpression(false)) {
      builder.error(JavaScriptBundle.message("javascript.parser.message.expected.expression"));
    }
    if (builder.getTokenType() == JSTokenTypes.LPAR) parseArgumentList();
    expr.done(getNewExpressionElementType());
  }

  /** '(', an expression and ')'. */
  protected void parseParenthesizedExpression() {
    PsiBuilder.Marker parens = builder.mark();
    builder.advanceLexer();
    parseExpression();
    checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen");
    parens.done(JSElementTypes.PARENTHESIZED_EXPRESSION);
  }

  /**
   * The tokens of a template string from its opening to its closing backquote: the string parts and each '${', an
   * expression and '}'. The caller makes the node.
   */
  private void parseStringTemplate() {
    builder.advanceLexer(); // `
    while (builder.getTokenType() != JSTokenTypes.BACKQUOTE && !builder.eof()) {
      IElementType type = builder.getTokenType();
      if (type == JSTokenTypes.DOLLAR) {
        builder.advanceLexer();
        checkMatches(builder, JSTokenTypes.LBRACE, "javascript.parser.message.expected.lbrace");
        parseExpression();
        if (!checkMatches(builder, JSTokenTypes.RBRACE, "javascript.parser.message.expected.rbrace")) return;
      }
      else if (type == JSTokenTypes.STRING_TEMPLATE_PART) {
        builder.advanceLexer();
      }
      else {
        break;
      }
    }
    checkMatches(builder, JSTokenTypes.BACKQUOTE, "javascript.parser.message.expected.backquote");
  }

  /** '[', elements separated by commas (an element may be left out) and ']'; an array comprehension where a dialect says so. */
  protected void parseArrayLiteralExpression() {
    PsiBuilder.Marker array = builder.mark();
    builder.advanceLexer(); // [
    Ref<IElementType> elementType = Ref.create(JSElementTypes.ARRAY_LITERAL_EXPRESSION);
    boolean first = true;
    while (builder.getTokenType() != JSTokenTypes.RBRACKET && !builder.eof()) {
      if (builder.getTokenType() == JSTokenTypes.COMMA) {
        builder.advanceLexer();
        first = false;
        continue;
      }
      if (!parseArrayElement(first, elementType)) break;
      first = false;
      if (builder.getTokenType() == JSTokenTypes.COMMA) {
        builder.advanceLexer();
      }
      else if (builder.getTokenType() != JSTokenTypes.RBRACKET) {
        builder.error(JavaScriptBundle.message("javascript.parser.message.expected.comma"));
        break;
      }
    }
    checkMatches(builder, JSTokenTypes.RBRACKET, "javascript.parser.message.expected.rbracket");
    array.done(elementType.get());
  }

  /** '{', properties separated by commas (one may end the list) and '}'. */
  protected void parseObjectLiteralExpression() {
    PsiBuilder.Marker object = builder.mark();
    builder.advanceLexer(); // {
    boolean wellFormed = true;
    while (builder.getTokenType() != JSTokenTypes.RBRACE && !builder.eof()) {
      if (!isPropertyStart(builder.getTokenType())) {
        builder.error(JavaScriptBundle.message("javascript.parser.message.expected.property.name"));
        wellFormed = false;
        break;
      }
      parseProperty();
      if (builder.getTokenType() == JSTokenTypes.COMMA) {
        builder.advanceLexer();
      }
      else if (builder.getTokenType() != JSTokenTypes.RBRACE) {
        builder.error(JavaScriptBundle.message("javascript.parser.message.expected.comma.or.rbrace"));
        wellFormed = false;
        break;
      }
    }
    if (builder.getTokenType() == JSTokenTypes.RBRACE) builder.advanceLexer();
    else if (wellFormed) builder.error(JavaScriptBundle.message("javascript.parser.message.expected.rbrace"));
    object.done(JSElementTypes.OBJECT_LITERAL_EXPRESSION);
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
   * The priority of the binary operator at the current token, -1 when there is none: 0 for '||' and '??', 1 '&&',
   * 2 '|', 3 '^', 4 '&', 5 equality, 6 relational ('in' only where allowed), 7 shift, 8 additive, 9 multiplicative and
   * 10 '**'. With advance the operator is taken, relational and shift operators through their hooks; a '>' the lexer
   * gave apart from a following '>' (as a dialect with type arguments does) is a shift, one token with it.
   */
  protected int getCurrentBinarySignPriority(boolean allowIn, boolean advance) {
    IElementType type = builder.getTokenType();
    IElementType next = type == JSTokenTypes.GT ? builder.rawLookup(1) : null;
    if (next == JSTokenTypes.GT) {
      if (advance && !advanceIfShiftOperation()) collapseGreaterThan();
      return 7;
    }
    if (JSTokenTypes.RELATIONAL_OPERATIONS.contains(type) && (allowIn || type != JSTokenTypes.IN_KEYWORD)) {
      if (advance) advanceIfRelationalOperation(allowIn);
      return 6;
    }
    if (JSTokenTypes.SHIFT_OPERATIONS.contains(type)) {
      if (advance) advanceIfShiftOperation();
      return 7;
    }
    int priority = type == JSTokenTypes.OROR || type == JSTokenTypes.QUEST_QUEST ? 0 :
                   type == JSTokenTypes.ANDAND ? 1 :
                   type == JSTokenTypes.OR ? 2 :
                   type == JSTokenTypes.XOR ? 3 :
                   type == JSTokenTypes.AND ? 4 :
                   JSTokenTypes.EQUALITY_OPERATIONS.contains(type) ? 5 :
                   JSTokenTypes.ADDITIVE_OPERATIONS.contains(type) ? 8 :
                   JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(type) ? 9 :
                   type == JSTokenTypes.MULTMULT ? EXPONENT_PRIORITY : -1;
    if (priority >= 0 && advance) builder.advanceLexer();
    return priority;
  }

  /** Takes a '>' with the '>' (and '>') right after it as one shift operator token. */
  private void collapseGreaterThan() {
    PsiBuilder.Marker operator = builder.mark();
    builder.advanceLexer();
    builder.advanceLexer();
    IElementType merged = JSTokenTypes.GTGT;
    if (builder.rawLookup(0) == JSTokenTypes.GT) {
      builder.advanceLexer();
      merged = JSTokenTypes.GTGTGT;
    }
    operator.collapse(merged);
  }

  /** A dialect's own part of a member expression after its start (as type arguments); whether one was parsed. */
  protected boolean parseDialectSpecificMemberExpressionPart() {
    return false;
  }

  /** A prefix operator ('!', '-', 'typeof', 'void', 'delete', 'await', '++', ...) and its operand, or a postfix expression. */
  protected boolean parseUnaryExpression() {
    IElementType type = builder.getTokenType();
    if (JSTokenTypes.UNARY_OPERATIONS.contains(type)) {
      PsiBuilder.Marker expr = builder.mark();
      builder.advanceLexer();
      if (!parseUnaryExpression()) {
        builder.error(JavaScriptBundle.message("javascript.parser.message.expected.expression"));
      }
      expr.done(JSElementTypes.PREFIX_EXPRESSION);
      return true;
    }
    return parsePostfixExpression();
  }

  /** A member expression with calls, and a '++' or '--' after it on the same line. */
  protected boolean parsePostfixExpression() {
    if (builder.getTokenType() == JSTokenTypes.AWAIT_KEYWORD && parseAwaitWithOperand()) return true;
    PsiBuilder.Marker expr = builder.mark();
    if (!parseMemberExpression(true)) {
      expr.drop();
      return false;
    }
    IElementType type = builder.getTokenType();
    if ((type == JSTokenTypes.PLUSPLUS || type == JSTokenTypes.MINUSMINUS) && !hasSemanticLinefeedBefore(builder)) {
      builder.advanceLexer();
      expr.done(JSElementTypes.POSTFIX_EXPRESSION);
    }
    else {
      expr.drop();
    }
    return true;
  }

  /**
   * 'await' and an operand on its line (a name, a literal, 'this' or 'new') as an await expression, also where 'await' is
   * no operator (outside an async function, an error the inspections report); else nothing is consumed.
   */
  private boolean parseAwaitWithOperand() {
    PsiBuilder.Marker expr = builder.mark();
    builder.advanceLexer(); // await
    IElementType next = builder.getTokenType();
    if (hasSemanticLinefeedBefore(builder) || !(isIdentifierToken(next) || LITERALS.contains(next) ||
                                                next == JSTokenTypes.THIS_KEYWORD || next == JSTokenTypes.NEW_KEYWORD)) {
      expr.rollbackTo();
      return false;
    }
    parseUnaryExpression();
    expr.done(JSElementTypes.PREFIX_EXPRESSION);
    return true;
  }

  /**
   * A primary expression followed by member accesses ('.', '?.'), index accesses, calls (where allowed) and tagged
   * template strings; a tagged template is a template expression whose first child is its tag.
   */
  protected boolean parseMemberExpression(boolean allowCall) {
    int start = builder.getCurrentOffset();
    IElementType first = builder.getTokenType();
    PsiBuilder.Marker expr = builder.mark();
    if (!parsePrimaryExpression()) {
      expr.drop();
      return false;
    }
    IElementType lastType = first != JSTokenTypes.ASYNC_KEYWORD && isIdentifierToken(first) ? JSElementTypes.REFERENCE_EXPRESSION : null;
    while (true) {
      IElementType type = builder.getTokenType();
      if (type == JSTokenTypes.DOT || type == JSTokenTypes.ELVIS) {
        builder.advanceLexer();
        IElementType next = builder.getTokenType();
        if (type == JSTokenTypes.ELVIS && next == JSTokenTypes.LPAR) {
          parseArgumentList();
          lastType = JSStubElementTypes.CALL_EXPRESSION;
        }
        else if (type == JSTokenTypes.ELVIS && next == JSTokenTypes.LBRACKET) {
          parseIndex();
          lastType = JSElementTypes.INDEXED_PROPERTY_ACCESS_EXPRESSION;
        }
        else {
          if (myJavaScriptParser.isIdentifierName(next) || next == JSTokenTypes.PRIVATE_IDENTIFIER) {
            builder.advanceLexer();
          }
          else {
            builder.error(JavaScriptBundle.message("javascript.parser.message.expected.name"));
          }
          lastType = JSElementTypes.REFERENCE_EXPRESSION;
        }
      }
      else if (type == JSTokenTypes.LBRACKET) {
        parseIndex();
        lastType = JSElementTypes.INDEXED_PROPERTY_ACCESS_EXPRESSION;
      }
      else if (type == JSTokenTypes.LPAR && allowCall) {
        parseArgumentList();
        lastType = JSStubElementTypes.CALL_EXPRESSION;
      }
      else if (type == JSTokenTypes.BACKQUOTE) {
        parseStringTemplate();
        lastType = JSStubElementTypes.STRING_TEMPLATE_EXPRESSION;
      }
      else if (parseDialectSpecificMemberExpressionPart()) {
        continue;
      }
      else {
        expr.drop();
        break;
      }
      expr.done(lastType);
      expr = expr.precede();
    }
    myLhsStart = start;
    myLhsEnd = builder.getCurrentOffset();
    myLhsType = lastType;
    return true;
  }

  public void buildTokenElement(IElementType type) {
    PsiBuilder.Marker marker = builder.mark();
    builder.advanceLexer();
    marker.done(type);
  }

  /** '[', an expression and ']' of an index access. */
  private void parseIndex() {
    builder.advanceLexer(); // [
    parseExpression();
    checkMatches(builder, JSTokenTypes.RBRACKET, "javascript.parser.message.expected.rbracket");
  }

  /** '(', arguments separated by commas and ')'. */
  protected void parseArgumentList() {
    PsiBuilder.Marker arguments = builder.mark();
    builder.advanceLexer(); // (
    boolean wellFormed = true;
    while (builder.getTokenType() != JSTokenTypes.RPAR && !builder.eof()) {
      if (!parseArgument()) {
        builder.error(JavaScriptBundle.message("javascript.parser.message.expected.expression"));
        wellFormed = false;
        if (builder.getTokenType() != JSTokenTypes.COMMA) break;
      }
      if (builder.getTokenType() == JSTokenTypes.COMMA) {
        builder.advanceLexer();
      }
      else if (builder.getTokenType() != JSTokenTypes.RPAR) {
        builder.error(JavaScriptBundle.message("javascript.parser.message.expected.comma.or.rparen"));
        wellFormed = false;
        break;
      }
    }
    if (builder.getTokenType() == JSTokenTypes.RPAR) builder.advanceLexer();
    else if (wellFormed) builder.error(JavaScriptBundle.message("javascript.parser.message.expected.rparen"));
    arguments.done(JSElementTypes.ARGUMENT_LIST);
  }

  public boolean parseQualifiedTypeName() {
    return parseQualifiedTypeName(false);
  }

  /** A dotted name, with a '.*' at its end where allowed; its tail decides the node. */
  public boolean parseQualifiedTypeName(boolean allowStar) {
    if (!isIdentifierToken(builder.getTokenType())) return false;
    PsiBuilder.Marker expr = builder.mark();
    builder.advanceLexer();
    while (builder.getTokenType() == JSTokenTypes.DOT) {
      IElementType next = builder.lookAhead(1);
      if (myJavaScriptParser.isIdentifierName(next)) {
        builder.advanceLexer();
        builder.advanceLexer();
      }
      else if (allowStar && next == JSTokenTypes.MULT) {
        builder.advanceLexer();
        builder.advanceLexer();
        break;
      }
      else {
        break;
      }
    }
    expr.done(JSElementTypes.REFERENCE_EXPRESSION);
    return parseQualifiedTypeNameTail(expr.precede());
  }

  /** Finishes a qualified type name after its reference, under the marker opened before it; whether it was parsed. */
  protected boolean parseQualifiedTypeNameTail(PsiBuilder.Marker expr) {
    expr.drop();
    return true;
  }

  /** Parses one argument of a call; whether one was parsed. */
  protected boolean parseArgument() {
    return parseAssignmentExpression();
  }

  /** Parses the name of an object or class property (a name, string or number); whether the lexer advanced. */
  public boolean parsePropertyName() {
    IElementType type = builder.getTokenType();
    if (myJavaScriptParser.isIdentifierName(type) || JSTokenTypes.STRING_LITERALS.contains(type) || type == JSTokenTypes.NUMERIC_LITERAL ||
        type == JSTokenTypes.PRIVATE_IDENTIFIER) {
      builder.advanceLexer();
      return true;
    }
    return false;
  }

  /** A ':' and a type where the dialect has type annotations: none here; whether one was parsed. */
  public boolean tryParseType() {
    return false;
  }

  /**
   * Parses one property of an object literal: a getter or setter, a method, a name with ':' and its value, or a name
   * alone (shorthand).
   */
  protected void parseProperty() {
    PsiBuilder.Marker property = builder.mark();
    IElementType type = builder.getTokenType();
    IElementType next = builder.lookAhead(1);
    boolean accessor = (type == JSTokenTypes.GET_KEYWORD || type == JSTokenTypes.SET_KEYWORD) &&
                       next != JSTokenTypes.COLON && next != JSTokenTypes.COMMA && next != JSTokenTypes.RBRACE && next != JSTokenTypes.LPAR;
    if (accessor || type == JSTokenTypes.MULT || next == JSTokenTypes.LPAR) {
      if (type == JSTokenTypes.MULT) builder.advanceLexer();
      myJavaScriptParser.getFunctionParser().parseFunctionNoMarker(FunctionParser.Context.PROPERTY, property);
      return;
    }
    if (!parsePropertyName()) {
      builder.error(JavaScriptBundle.message("javascript.parser.message.expected.property.name"));
      property.drop();
      return;
    }
    if (builder.getTokenType() == JSTokenTypes.COLON) {
      parsePropertyInitializer();
    }
    else if (builder.getTokenType() != JSTokenTypes.COMMA && builder.getTokenType() != JSTokenTypes.RBRACE) {
      builder.error(JavaScriptBundle.message("javascript.parser.message.expected.colon"));
    }
    property.done(JSElementTypes.PROPERTY);
  }

  /** Parses the ':' and value of an object literal property. */
  protected void parsePropertyInitializer() {
    checkMatches(builder, JSTokenTypes.COLON, "javascript.parser.message.expected.colon");
    if (!parseAssignmentExpression(true, true)) {
      builder.error(JavaScriptBundle.message("javascript.parser.message.expected.expression"));
    }
  }

  /** Whether the token can start a property of an object literal: a property name, or the '*' of a generator method. */
  protected boolean isPropertyStart(IElementType elementType) {
    return JSKeywordSets.PROPERTY_NAMES.contains(elementType) || elementType == JSTokenTypes.MULT;
  }

  /** An object ('{...}') or array ('[...]') destructuring pattern. */
  protected void parseDestructuringPattern() {
    if (builder.getTokenType() == JSTokenTypes.LBRACE) {
      PsiBuilder.Marker object = builder.mark();
      builder.advanceLexer();
      while (builder.getTokenType() != JSTokenTypes.RBRACE && !builder.eof()) {
        int start = builder.getCurrentOffset();
        parseDestructuringProperty();
        if (builder.getCurrentOffset() == start) break;
        if (builder.getTokenType() != JSTokenTypes.COMMA) break;
        builder.advanceLexer();
      }
      checkMatches(builder, JSTokenTypes.RBRACE, "javascript.parser.message.expected.comma.or.rbrace");
      object.done(JSElementTypes.DESTRUCTURING_OBJECT);
    }
    else {
      PsiBuilder.Marker array = builder.mark();
      builder.advanceLexer(); // [
      while (builder.getTokenType() != JSTokenTypes.RBRACKET && !builder.eof()) {
        if (builder.getTokenType() != JSTokenTypes.COMMA) {
          int start = builder.getCurrentOffset();
          parseDestructuringArrayElement();
          if (builder.getCurrentOffset() == start) break;
          if (builder.getTokenType() != JSTokenTypes.COMMA) break;
        }
        builder.advanceLexer(); // ,
      }
      checkMatches(builder, JSTokenTypes.RBRACKET, "javascript.parser.message.expected.rbracket");
      array.done(JSElementTypes.DESTRUCTURING_ARRAY);
    }
  }

  /**
   * One property of an object pattern: a name alone (with an optional default value), or a property name, ':' and the
   * target it is bound to.
   */
  protected void parseDestructuringProperty() {
    PsiBuilder.Marker property = builder.mark();
    IElementType type = builder.getTokenType();
    if (isIdentifierToken(type) && builder.lookAhead(1) != JSTokenTypes.COLON) {
      parseDestructuringBindingIdentifier();
      property.done(JSStubElementTypes.DESTRUCTURING_SHORTHANDED_PROPERTY);
      return;
    }
    if (!parsePropertyName()) {
      builder.error(JavaScriptBundle.message("javascript.parser.message.expected.property.name"));
      property.drop();
      return;
    }
    checkMatches(builder, JSTokenTypes.COLON, "javascript.parser.message.expected.colon");
    parseDestructuringTarget();
    property.done(JSStubElementTypes.DESTRUCTURING_PROPERTY);
  }

  /**
   * A name of a pattern and its optional '=' and default value, as a node of the destructuring type (a variable
   * unless the pattern says otherwise).
   */
  protected void parseDestructuringBindingIdentifier() {
    IElementType type = builder.getUserData(DESTRUCTURING_VAR_TYPE);
    if (type == null) {
      type = myJavaScriptParser.getStatementParser().isLocalVarContext() ? JSElementTypes.LOCAL_VARIABLE : JSStubElementTypes.VARIABLE;
    }
    PsiBuilder.Marker name = builder.mark();
    builder.advanceLexer();
    if (type == JSElementTypes.REFERENCE_EXPRESSION) {
      name.done(type);
      parseDestructuringDefault();
    }
    else {
      parseDestructuringDefault();
      name.done(type);
    }
  }

  /** The '=' and default value of a pattern's element; the value is an expression of its own, whatever pattern holds it. */
  private void parseDestructuringDefault() {
    if (builder.getTokenType() == JSTokenTypes.EQ) {
      builder.advanceLexer();
      IElementType saved = builder.getUserData(DESTRUCTURING_VAR_TYPE);
      builder.putUserData(DESTRUCTURING_VAR_TYPE, null);
      try {
        if (!parseAssignmentExpression()) {
          builder.error(JavaScriptBundle.message("javascript.parser.message.expected.expression"));
        }
      }
      finally {
        builder.putUserData(DESTRUCTURING_VAR_TYPE, saved);
      }
    }
  }

  /** One element of an array pattern: a name or a nested pattern, with an optional default value. */
  protected void parseDestructuringArrayElement() {
    parseDestructuringTarget();
  }

  /**
   * What a pattern binds a value to: a nested pattern, a name, or in an assignment any member expression; each with an
   * optional default value.
   */
  private void parseDestructuringTarget() {
    IElementType type = builder.getTokenType();
    IElementType next = builder.lookAhead(1);
    boolean assignment = builder.getUserData(DESTRUCTURING_VAR_TYPE) == JSElementTypes.REFERENCE_EXPRESSION;
    if (type == JSTokenTypes.LBRACE || type == JSTokenTypes.LBRACKET) {
      parseDestructuringPattern();
      parseDestructuringDefault();
    }
    else if (isIdentifierToken(type) &&
             !(assignment && (next == JSTokenTypes.DOT || next == JSTokenTypes.LBRACKET || next == JSTokenTypes.ELVIS || next == JSTokenTypes.LPAR))) {
      parseDestructuringBindingIdentifier();
    }
    else if (assignment && parseMemberExpression(true)) {
      parseDestructuringDefault();
    }
    else {
      builder.error(JavaScriptBundle.message("javascript.parser.message.expected.identifier"));
    }
  }

  /** Parses one element of an array literal; whether it was parsed (an error is reported where not). */
  protected boolean parseArrayElement(boolean first, Ref<IElementType> elementTypeRef) {
    if (!parseAssignmentExpression()) {
      builder.error(JavaScriptBundle.message("javascript.parser.message.expected.expression"));
      return false;
    }
    return true;
  }

  /** A type where the dialect has types: none here; whether one was parsed. */
  public boolean parseType() {
    return false;
  }

  /** Parses a '<...>' type argument list under a node of the type: none here; whether one was parsed. */
  protected boolean tryParseTypeArgumentList(boolean forceSyntacticContext, IElementType type) {
    return false;
  }
}

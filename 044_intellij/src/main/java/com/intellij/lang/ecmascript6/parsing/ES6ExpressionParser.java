/*
 * Adds ES6 expression syntax to the base JavaScript expression parser. It handles computed
 * `[expr]` property names, method shorthand, shorthand `{a, b}` properties, and rest/spread `...`.
 * It also handles `: Type` annotations including object types, array comprehensions, async
 * function and arrow expressions, class expressions, and `await` only inside async code. All
 * methods work on the shared PsiBuilder, opening markers and closing them with ES6 or JavaScript
 * element types. Several helpers return whether they consumed input, and callers OR these together
 * so a failed construct still makes progress. Async state travels through builder user data keys
 * owned by ES6FunctionParser and is saved and restored around each function body.
 */
package com.intellij.lang.ecmascript6.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.WhitespacesBinders;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.parsing.ExpressionParser;
import com.intellij.lang.javascript.parsing.JSParsingResult;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public class ES6ExpressionParser extends ExpressionParser<ES6Parser> {

  protected ES6ExpressionParser(ES6Parser parser) {
    super(parser);
  }

  @Override
  protected void parseProperty() {
    IElementType firstToken = builder.getTokenType();
    boolean isPropertyName = JSKeywordSets.PROPERTY_NAMES.contains(firstToken);
    // The lookahead is taken only for property-name tokens; otherwise it stays null, so the
    // shorthand branch below cannot match.
    IElementType secondToken = isPropertyName? builder.lookAhead(1) : null;

    // Computed names are checked first: `[k](...)` becomes a method with the name already
    // consumed, while `[k]: v` takes an initializer and becomes a PROPERTY.
    if (firstToken == JSTokenTypes.LBRACKET) {
      PsiBuilder.Marker property = builder.mark();
      boolean advanced = parsePropertyName();
      assert advanced : "must be advanced after LBRACKET";
      if (builder.getTokenType() == JSTokenTypes.LPAR) {
        parseFunctionPropertyNoMarker(property, true);
      }
      else {
        parsePropertyInitializer();
        property.done(ES6ElementTypes.PROPERTY);
      }
    }
    else if (isFunctionPropertyStart()) {
      PsiBuilder.Marker property = builder.mark();
      parseFunctionPropertyNoMarker(property, false);
    }
    else if (isPropertyName && (secondToken == JSTokenTypes.COMMA || secondToken == JSTokenTypes.RBRACE)) {
      PsiBuilder.Marker property = builder.mark();
      PsiBuilder.Marker ref = builder.mark();
      builder.advanceLexer();
      ref.done(JSElementTypes.REFERENCE_EXPRESSION);
      property.done(ES6ElementTypes.PROPERTY);
    }
    else if (firstToken == JSTokenTypes.DOT_DOT_DOT) {
      // Object rest `{...r}` is parsed as a destructuring property whose binding is typed as a
      // reference expression. The outer value is restored in finally, so an enclosing
      // destructuring context keeps its own type.
      IElementType savedDestructuringVarType = builder.getUserData(DESTRUCTURING_VAR_TYPE);
      try {
        builder.putUserData(DESTRUCTURING_VAR_TYPE, JSElementTypes.REFERENCE_EXPRESSION);

        parseDestructuringProperty();
      } finally {
        builder.putUserData(DESTRUCTURING_VAR_TYPE, savedDestructuringVarType);
      }
    }
    else {
      super.parseProperty();
    }
  }

  /**
   * The caller has already opened the marker; this method always closes it as FUNCTION_PROPERTY.
   */
  private void parseFunctionPropertyNoMarker(final PsiBuilder.Marker property, boolean skipName) {
    boolean lexerAdvanced = false;

    if (!skipName) {
      if (builder.getTokenType() == JSTokenTypes.ASYNC_KEYWORD &&
          (JSKeywordSets.PROPERTY_NAMES.contains(builder.lookAhead(1)) || builder.lookAhead(1) == JSTokenTypes.LBRACKET)
         ) {
        // Consuming `async` as an attribute list sets HAD_ASYNC_MODIFIER_KEY, which is read a few
        // lines below.
        myJavaScriptParser.getFunctionParser().parseFunctionExpressionAttributeList();
      }
      lexerAdvanced = parsePropertyName();
    }
    // The modifier flag is cleared so it cannot leak into a later function. The outer
    // ASYNC_METHOD_KEY value is saved and replaced, so `await` parsing in the body follows this
    // method's own async state until it is restored at the end.
    Boolean isAsync = builder.getUserData(ES6FunctionParser.HAD_ASYNC_MODIFIER_KEY);
    builder.putUserData(ES6FunctionParser.HAD_ASYNC_MODIFIER_KEY, null);
    Boolean wasAsync = builder.getUserData(ES6FunctionParser.ASYNC_METHOD_KEY);
    builder.putUserData(ES6FunctionParser.ASYNC_METHOD_KEY, isAsync);

    final JSParsingResult result = myJavaScriptParser.getFunctionParser().parseParameterList(false);
    lexerAdvanced |= !result.hasErrors();
    lexerAdvanced |= tryParseType();
    lexerAdvanced |= myJavaScriptParser.getStatementParser().parseFunctionBody();

    // If the name, parameters, type and body all consumed nothing, one token is skipped so the
    // enclosing property loop cannot stall.
    if (!lexerAdvanced) builder.advanceLexer();
    property.done(ES6ElementTypes.FUNCTION_PROPERTY);
    // The left binder lets a preceding doc comment belong to the property node.
    property.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
    builder.putUserData(ES6FunctionParser.ASYNC_METHOD_KEY, wasAsync);
  }

  @Override
  public boolean parsePropertyName() {
    if (builder.getTokenType() == JSTokenTypes.LBRACKET) {
      // After `[`, any assignment expression is allowed as the name. A missing `]` is reported,
      // but true is still returned because `[` was consumed.
      builder.advanceLexer();
      parseAssignmentExpression(false, false);
      checkMatches(builder, JSTokenTypes.RBRACKET, "javascript.parser.message.expected.rbracket");
      return true;
    }

    return super.parsePropertyName();
  }

  @Override
  protected boolean isPropertyStart(IElementType elementType) {
    // Adding `[` and `...` lets the object-literal loop send computed names and rest properties to
    // parseProperty.
    return super.isPropertyStart(elementType) || elementType == JSTokenTypes.LBRACKET || elementType == JSTokenTypes.DOT_DOT_DOT;
  }

  @Override
  protected void parseDestructuringProperty() {
    if (tryParseDestructuringRestElement(JSStubElementTypes.DESTRUCTURING_PROPERTY)) return;
    super.parseDestructuringProperty();
  }

  /**
   * Handles `...name` for object and array patterns, closing it with the given type. A missing
   * identifier is reported, but the node is still closed and true is returned because `...` was
   * consumed.
   */
  private boolean tryParseDestructuringRestElement(IElementType type) {
    if (builder.getTokenType() == JSTokenTypes.DOT_DOT_DOT) {
      PsiBuilder.Marker property = builder.mark();
      builder.advanceLexer();

      if (isIdentifierToken(builder.getTokenType())) {
        parseDestructuringBindingIdentifier();
      }
      else {
        builder.error(JSBundle.message("javascript.parser.message.expected.identifier"));
      }

      property.done(type);

      return true;
    }
    return false;
  }

  @Override
  protected void parseDestructuringArrayElement() {
    if(tryParseDestructuringRestElement(JSStubElementTypes.DESTRUCTURING_ELEMENT)) return;
    super.parseDestructuringArrayElement();
  }

  @Override
  public boolean tryParseType() {
    boolean advanced = false;
    // Without a colon nothing is consumed and false is returned. With a colon, the result is that
    // of parseType alone, even though the colon was consumed.
    if (builder.getTokenType() == JSTokenTypes.COLON) {
      builder.advanceLexer();

      advanced |= parseType();
    }
    return advanced;
  }

  @Override
  public boolean parseType() {
    boolean advanced;
    IElementType type = builder.getTokenType();
    // Object type `{a: T, b}`: a comma is required before every member except the first. At end of
    // file the missing brace is reported and advanced becomes false, so no closing token is
    // consumed, but OBJECT_TYPE is still completed.
    if (type == JSTokenTypes.LBRACE) {
      PsiBuilder.Marker marker = builder.mark();
      builder.advanceLexer();
      advanced = true;
      boolean first = true;
      while (builder.getTokenType() != JSTokenTypes.RBRACE) {
        if (builder.eof()) {
          builder.error(JSBundle.message("javascript.parser.message.missing.rbrace"));
          advanced = false;
          break;
        }

        if (!first) checkMatches(builder, JSTokenTypes.COMMA, "javascript.parser.message.expected.comma.or.rbrace");
        // parseTypeMember consumes at least one token on each path, so this loop always moves
        // toward `}` or end of file.
        parseTypeMember();
        first = false;
      }

      if (advanced) builder.advanceLexer();

      marker.done(ES6ElementTypes.OBJECT_TYPE);
    }
    else if (type == JSTokenTypes.VOID_KEYWORD || type == JSTokenTypes.ANY_KEYWORD) {
      final PsiBuilder.Marker marker = builder.mark();
      builder.advanceLexer();
      marker.done(ES6ElementTypes.SINGLE_TYPE);
      advanced = true;
    }
    else if (isIdentifierToken(type)) {
      final PsiBuilder.Marker marker = builder.mark();
      // A named type such as `a.B<C>` is parsed through parseQualifiedTypeName, which leads to the
      // tail override below for any `<...>` arguments.
      advanced = myJavaScriptParser.getExpressionParser().parseQualifiedTypeName();
      marker.done(ES6ElementTypes.SINGLE_TYPE);
    }
    else {
      builder.error(JSBundle.message("javascript.parser.message.expected.typename"));
      advanced = false;
    }
    return advanced;
  }

  private boolean parseTypeMember() {
    PsiBuilder.Marker typeMember = builder.mark();
    IElementType firstToken = builder.getTokenType();
    boolean advanced;
    // A member without an annotation, such as `b` in `{a: T, b}`, returns false from tryParseType.
    // parseType ignores that value.
    if (JSKeywordSets.PROPERTY_NAMES.contains(firstToken)) {
      builder.advanceLexer();
      advanced = tryParseType();
      typeMember.done(ES6ElementTypes.PROPERTY_SIGNATURE);
    } else {
      builder.error(JSBundle.message("javascript.parser.message.expected.type.member"));
      builder.advanceLexer();
      // An invalid token is reported and skipped, and its marker is dropped so no empty
      // PROPERTY_SIGNATURE node is created.
      typeMember.drop();
      advanced = false;
    }
    return advanced;
  }

  @Override
  protected boolean parseQualifiedTypeNameTail(PsiBuilder.Marker expr) {
    // The marker passed in is dropped, so no expression node wraps the name here; when reached
    // from parseType, the SINGLE_TYPE marker there covers it.
    expr.drop();

    if (builder.getTokenType() == JSTokenTypes.LT) {
      return tryParseTypeArgumentList(false, ES6ElementTypes.TYPE_ARGUMENT_LIST);
    }

    return true;
  }

  @Override
  protected boolean parseArrayElement(boolean first, Ref<IElementType> elementTypeRef) {
    boolean lexerAdvanced = true;

    // A leading `for` makes the literal an array comprehension, e.g. `[for (x of xs) if (x) x]`.
    // Any number of `for` and `if` headers are read before the final expression, and
    // elementTypeRef tells the caller which node type to use.
    if (first && builder.getTokenType() == JSTokenTypes.FOR_KEYWORD) {
      elementTypeRef.set(JSElementTypes.ARRAY_COMPREHENSION);

      myJavaScriptParser.getStatementParser().parseForLoopHeader();

      while(true) {
        if (builder.getTokenType() == JSTokenTypes.IF_KEYWORD) {
          myJavaScriptParser.getStatementParser().parseIfStatementHeader();
        } else if (builder.getTokenType() == JSTokenTypes.FOR_KEYWORD) {
          myJavaScriptParser.getStatementParser().parseForLoopHeader();
        } else {
          lexerAdvanced = true;
          break;
        }
      }
    }

    // The element or comprehension result goes through parseSpreadExpression, so `[...a, b]` is
    // accepted.
    if (!parseSpreadExpression()) {
      builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
      lexerAdvanced = false;
    }

    return lexerAdvanced;
  }

  @Override
  protected boolean parseArgument() {
    if (builder.getTokenType() == JSTokenTypes.DOT_DOT_DOT) {
      return parseSpreadExpression();
    }
    else {
      return super.parseArgument();
    }
  }

  protected boolean parseSpreadExpression() {
    boolean lexerAdvanced;
    if (builder.getTokenType() == JSTokenTypes.DOT_DOT_DOT) {
      PsiBuilder.Marker spreadExpr = builder.mark();
      builder.advanceLexer();
      // If the operand after `...` fails, the marker is dropped and false is returned, even though
      // `...` has already been consumed.
      if (!parseAssignmentExpression(true, false)) {
        builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
        spreadExpr.drop();
        lexerAdvanced = false;
      }
      else {
        spreadExpr.done(JSElementTypes.SPREAD_EXPRESSION);
        lexerAdvanced = true;
      }
    }
    else {
      if (!parseAssignmentExpression(true, false)) {
        builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
        lexerAdvanced = false;
      }
      else {
        lexerAdvanced = true;
      }
    }
    return lexerAdvanced;
  }

  @Override
  protected boolean parseUnaryExpression() {
    IElementType type = builder.getTokenType();

    // Outside an async function, `await` is not parsed as a unary operator; it goes down the
    // postfix-expression path instead.
    if (type == JSTokenTypes.AWAIT_KEYWORD && !myJavaScriptParser.getFunctionParser().isAsyncContext()) {
      return parsePostfixExpression();
    }

    return super.parseUnaryExpression();
  }

  @Override
  public boolean parsePrimaryExpression() {
    if (builder.getTokenType() == JSTokenTypes.ASYNC_KEYWORD) {
      PsiBuilder.Marker asyncStart = builder.mark();
      // `async function` is parsed as a function expression, and any other `async` start is tried
      // as an arrow function. On failure the builder rolls back to before `async`, so the base
      // parser sees the token again.
      boolean advanced = builder.lookAhead(1) == JSTokenTypes.FUNCTION_KEYWORD ?
              myJavaScriptParser.getFunctionParser().parseFunctionExpression() :
              myJavaScriptParser.getFunctionParser().parseArrowFunction();
      if (advanced) {
        asyncStart.drop();
        return true;
      }
      else {
        asyncStart.rollbackTo();
      }
    } else if (builder.getTokenType() == JSTokenTypes.CLASS_KEYWORD) {
      // A class expression is parsed with a fresh marker, and true is returned without checking
      // its result.
      myJavaScriptParser.getStatementParser().parseClassNoMarker(builder.mark(), true);
      return true;
    }
    return super.parsePrimaryExpression();
  }
  /**
   * Whether a method shorthand starts here: `foo(`, `async foo(` or `async [k]`. Dialects add
   * their own starts, such as type parameters.
   */
  protected boolean isFunctionPropertyStart() {
    IElementType firstToken = builder.getTokenType();
    IElementType secondToken = builder.lookAhead(1);
    return JSKeywordSets.PROPERTY_NAMES.contains(firstToken) && secondToken == JSTokenTypes.LPAR ||
           firstToken == JSTokenTypes.ASYNC_KEYWORD && (
             (JSKeywordSets.PROPERTY_NAMES.contains(secondToken) && builder.lookAhead(2) == JSTokenTypes.LPAR) ||
             secondToken == JSTokenTypes.LBRACKET);
  }

  /**
   * Merges `>` tokens a dialect lexes apart (for its type arguments) into one operator: `>=` gives
   * GE, priority 6; `>>` and `>>>` give GTGT and GTGTGT, priority 7. Only adjacent tokens merge;
   * with advance false nothing is consumed. Any other token gives -1.
   */
  protected static int getUncollapsedComparisonOperatorsPriority(boolean advance, @NotNull PsiBuilder builder) {
    if (builder.getTokenType() != JSTokenTypes.GT) return -1;
    IElementType next = builder.rawLookup(1);
    if (next != JSTokenTypes.EQ && next != JSTokenTypes.GT) return -1;
    if (advance) {
      // The third `>` is checked before advancing because rawLookup counts from the current token.
      // For `>>>`, next and rawLookup(2) are both GT, so three tokens are collapsed into GTGTGT
      // with priority 7. For `>>=`, only GTGT is formed and `=` is left.
      boolean thirdGtAdjacent = next == JSTokenTypes.GT && builder.rawLookup(2) == JSTokenTypes.GT;
      PsiBuilder.Marker tokenMarker = builder.mark();
      builder.advanceLexer();
      builder.advanceLexer();
      IElementType merged = next == JSTokenTypes.EQ ? JSTokenTypes.GE : JSTokenTypes.GTGT;
      if (thirdGtAdjacent) {
        builder.advanceLexer();
        merged = JSTokenTypes.GTGTGT;
      }
      tokenMarker.collapse(merged);
    }
    return next == JSTokenTypes.EQ ? 6 : 7;
  }
}

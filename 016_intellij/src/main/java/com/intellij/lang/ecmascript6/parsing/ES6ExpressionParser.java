/*
 * Extends the base expression parser with ES6 and later forms: computed, shorthand, method, spread
 * and decorated object properties, rest elements in destructuring, spread arguments and array
 * elements, array comprehensions, await, the ** operator, async functions, class expressions,
 * new.target, and arrow functions tried before ordinary assignments. Each form opens a PsiBuilder
 * marker, consumes tokens, then closes it with an element type, drops it, or rolls back. Function
 * and statement parts are delegated by casting the owning parser's function and statement parsers
 * to ES6FunctionParser and ES6StatementParser. A generator flag is pushed before a method body is
 * parsed and popped after it.
 */
package com.intellij.lang.ecmascript6.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.types.ES6FunctionPropertyElementType;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.parsing.ExpressionParser;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class ES6ExpressionParser<T extends ES6Parser<?, ?, ?, ?>> extends ExpressionParser<T> {
  public ES6ExpressionParser(final T parser) {
    super(parser);
  }

  /**
   * The lexer can deliver `>` as separate tokens, so this checks the raw next token; rawLookup
   * does not skip whitespace, so `> =` is not merged. With advance set, the tokens are consumed
   * and collapsed into one: `>` `=` becomes GE and returns 6, `>` `>` becomes GTGT and `>` `>` `>`
   * becomes GTGTGT, both returning 7. Any other token returns -1 and consumes nothing.
   */
  static protected int getUncollapsedComparisonOperatorsPriority(boolean advance, @NotNull PsiBuilder builder)
  {
    IElementType t = builder.getTokenType();

    if (t == JSTokenTypes.GT && builder.rawLookup(1) == JSTokenTypes.EQ) {
      if (advance) {
        PsiBuilder.Marker tokenMarker = builder.mark();

        builder.advanceLexer();
        builder.advanceLexer();

        tokenMarker.collapse(JSTokenTypes.GE);
      }

      return 6;
    } else if (t == JSTokenTypes.GT && builder.rawLookup(1) == JSTokenTypes.GT) {
      if (advance) {
        PsiBuilder.Marker tokenMarker = builder.mark();

        builder.advanceLexer();
        builder.advanceLexer();

        if (builder.getTokenType() == JSTokenTypes.GT) {
          builder.advanceLexer();
          tokenMarker.collapse(JSTokenTypes.GTGTGT);
        } else {
          tokenMarker.collapse(JSTokenTypes.GTGT);
        }
      }

      return 7;
    }

    return -1;
  }

  /**
   * Branch order: decorators first, then a computed name `[expr]` followed by either a method or
   * an initializer, then a method start, then a shorthand name, then a spread, and finally the
   * base parser. Every branch handled here returns true; otherwise the base result is returned.
   */
  @Override
  protected boolean parsePropertyNoMarker(PsiBuilder.Marker property) {
    // When decorators were consumed and the next token is `}`, an error is reported. The
    // marker is still closed as PROPERTY and true is returned, so the literal keeps parsing.
    if (((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).tryParseES7Decorators() &&
        builder.getTokenType() == JSTokenTypes.RBRACE) {
      // decorators not followed by a property name
      builder.error("Expected property name");
      property.done(ES6ElementTypes.PROPERTY);
      return true;
    }
    // For { x, y } the first token is a name and the second a comma, so x becomes a shorthand
    // property wrapping a reference expression.
    IElementType firstToken = builder.getTokenType();
    final boolean isPropertyName = JSKeywordSets.PROPERTY_NAMES.contains(firstToken);
    IElementType secondToken = builder.lookAhead(1);

    if (firstToken == JSTokenTypes.LBRACKET) {
      final boolean lexerAdvanced = parsePropertyName();
      // parsePropertyName always returns true after consuming `[`, so this holds whenever the
      // branch is taken.
      assert lexerAdvanced : "must be advanced after LBRACKET";

      if (builder.getTokenType() == JSTokenTypes.LPAR) {
        parseFunctionPropertyNoMarker(property, true);
      } else {
        parsePropertyInitializer();
        property.done(ES6ElementTypes.PROPERTY);
      }
    } else if (isFunctionPropertyStart()) {
      parseFunctionPropertyNoMarker(property, false);
    } else if (isPropertyName && (secondToken == JSTokenTypes.COMMA || secondToken == JSTokenTypes.RBRACE)) {
      final PsiBuilder.Marker ref = builder.mark();

      builder.advanceLexer();
      ref.done(JSElementTypes.REFERENCE_EXPRESSION);

      property.done(ES6ElementTypes.PROPERTY);
    } else if (firstToken == JSTokenTypes.DOT_DOT_DOT) {
      builder.advanceLexer();
      parseAssignmentExpression(false, false);
      property.done(ES6ElementTypes.SPREAD_PROPERTY);
    } else {
      return super.parsePropertyNoMarker(property);
    }
    return true;
  }

  /**
   * Matches `name(`, or `*` or `async` followed by something that can begin a method name or
   * attribute list, as in async load() {} or *items() {}.
   */
  protected boolean isFunctionPropertyStart() {
    IElementType firstToken = builder.getTokenType();
    IElementType secondToken = builder.lookAhead(1);

    return (JSKeywordSets.PROPERTY_NAMES.contains(firstToken) && secondToken == JSTokenTypes.LPAR) ||
           ((firstToken == JSTokenTypes.MULT || firstToken == JSTokenTypes.ASYNC_KEYWORD) &&
            ES6StatementParser.isAttributeListPartOrMethodNameStart(secondToken));
  }

  /**
   * skipName is true when a computed name was already consumed. The async attribute list is parsed
   * before `*`, so async *gen() {} is accepted in that order.
   */
  protected void parseFunctionPropertyNoMarker(PsiBuilder.Marker property, final boolean skipName) {
    boolean lexerAdvanced = false;
    boolean parsedGenerator = false;

    if (!skipName) {
      if (builder.getTokenType() == JSTokenTypes.ASYNC_KEYWORD &&
          ES6StatementParser.isAttributeListPartOrMethodNameStart(builder.lookAhead(1))) {
        ((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).parseFunctionExpressionAttributeList();
      }

      if (builder.getTokenType() == JSTokenTypes.MULT) {
        parsedGenerator = true;
        builder.advanceLexer();
      }

      lexerAdvanced = parsePropertyName();
    }
    ((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).putIsGenerator(parsedGenerator);
    lexerAdvanced |= ((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).parseParameterListAndBody(property, getFunctionPropertyElementType());
    // If neither the name nor the body consumed anything, one token is taken so the surrounding
    // literal parse moves forward.
    if (!lexerAdvanced) {
      builder.advanceLexer();
    }
    ((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).popIsGenerator();
  }

  /**
   * Subclasses can override this to build methods with a different element type.
   */
  protected ES6FunctionPropertyElementType getFunctionPropertyElementType() {
    return ES6ElementTypes.FUNCTION_PROPERTY;
  }

  @Override
  public boolean parsePropertyName() {
    // For [a + b] this consumes `[`, the expression and the expected `]`; it returns true even
    // when `]` is missing, since `[` was consumed.
    if (builder.getTokenType() == JSTokenTypes.LBRACKET) {
      builder.advanceLexer();

      parseAssignmentExpression(false, false);

      checkMatches(builder, JSTokenTypes.RBRACKET, "javascript.parser.message.expected.rbracket");
      return true;
    }
    return super.parsePropertyName();
  }

  /**
   * Adds `...` for spread, `*` for generator methods and `@` for decorators to the tokens that can
   * open a property.
   */
  @Override
  protected boolean isPropertyStart(IElementType tt) {
    return isPropertyNameStart(tt) || tt == JSTokenTypes.DOT_DOT_DOT || tt == JSTokenTypes.MULT || tt == JSTokenTypes.AT;
  }

  @Override
  protected boolean isPropertyNameStart(IElementType tt) {
    return super.isPropertyNameStart(tt) || tt == JSTokenTypes.LBRACKET;
  }

  @Override
  protected void parseDestructuringProperty() {
    if (tryParseDestructuringRestElement(JSStubElementTypes.DESTRUCTURING_PROPERTY)) return;
    super.parseDestructuringProperty();
  }

  /**
   * Wraps `...name` in the given type. A missing identifier reports an error but still closes the
   * marker and returns true, so the base parser is not tried; without `...` nothing is consumed
   * and false is returned.
   */
  private boolean tryParseDestructuringRestElement(final IElementType elementType) {
    if (builder.getTokenType() == JSTokenTypes.DOT_DOT_DOT) {
      final PsiBuilder.Marker property = builder.mark();
      builder.advanceLexer();

      if (isIdentifierToken(builder.getTokenType())) {
        parseDestructuringBindingIdentifier();
      } else {
        builder.error(JSBundle.message("javascript.parser.message.expected.identifier"));
      }
      property.done(elementType);
      return true;
    }
    return false;
  }

  @Override
  protected void parseDestructuringArrayElement() {
    if (tryParseDestructuringRestElement(JSStubElementTypes.DESTRUCTURING_ELEMENT)) return;
    super.parseDestructuringArrayElement();
  }

  /**
   * The marker is dropped, so no wrapper node is made for the name; a following `<` parses type
   * arguments and returns that outcome, otherwise true.
   */
  @Override
  protected boolean parseQualifiedTypeNameTail(PsiBuilder.Marker expr) {
    expr.drop();
    if (builder.getTokenType() == JSTokenTypes.LT) {
      return tryParseTypeArgumentList(false, ES6ElementTypes.TYPE_ARGUMENT_LIST);
    }
    return true;
  }

  /**
   * For [for (x of xs) if (x) x * 2] the type becomes ARRAY_COMPREHENSION, the first for header is
   * parsed, then any run of if and for headers, then the body expression. Returning false ends the
   * array, since a comprehension is its only element.
   */
  @Override
  protected boolean parseArrayElement(boolean allowComprehension, Ref<IElementType> elementExpressionTypeRef) {
    boolean success = true;
    if (allowComprehension && (builder.getTokenType() == JSTokenTypes.FOR_KEYWORD)) {
      elementExpressionTypeRef.set(JSElementTypes.ARRAY_COMPREHENSION);

      ((ES6StatementParser)myJavaScriptParser.getStatementParser()).parseForLoopHeader();

      while (true) {
        if (builder.getTokenType() == JSTokenTypes.IF_KEYWORD) {
          ((ES6StatementParser)myJavaScriptParser.getStatementParser()).parseIfStatementHeader();
        } else if (builder.getTokenType() == JSTokenTypes.FOR_KEYWORD) {
          ((ES6StatementParser)myJavaScriptParser.getStatementParser()).parseForLoopHeader();
        } else {
          break;
        }
      }
      success = false; // terminate array
    }

    // Reached for ordinary elements as well as a comprehension body; the spread or plain
    // expression that fails reports an error and ends the array.
    if (!parseSpreadExpression()) {
      builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
      success = false; // terminate array
    }

    return success;
  }

  @Override
  protected boolean parseArgument() {
    if (builder.getTokenType() == JSTokenTypes.DOT_DOT_DOT) {
      return parseSpreadExpression();
    }
    return super.parseArgument();
  }

  /**
   * When the operand after `...` fails, the marker is dropped so no SPREAD_EXPRESSION node is left
   * behind.
   */
  private boolean parseSpreadExpression() {
    if (builder.getTokenType() == JSTokenTypes.DOT_DOT_DOT) {
      final PsiBuilder.Marker marker = builder.mark();
      builder.advanceLexer();

      if (!parseAssignmentExpression(true, false)) {
        builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
        marker.drop();
        return false;
      }

      marker.done(JSElementTypes.SPREAD_EXPRESSION);
    } else {
      if (!parseAssignmentExpression(true, false)) {
        builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
        return false;
      }
    }
    return true;
  }

  @Override
  protected boolean parseUnaryExpression() {
    final IElementType tt = builder.getTokenType();

    // Outside an async context await is parsed as an ordinary postfix expression, so it can serve
    // as a name there.
    if (tt == JSTokenTypes.AWAIT_KEYWORD) {
      if (!((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).isAsyncContext()) {
        return parsePostfixExpression();
      }
      final PsiBuilder.Marker expr = builder.mark();
      builder.advanceLexer();
      // An optional `*` after await is consumed before the operand.
      if (builder.getTokenType() == JSTokenTypes.MULT) {
        builder.advanceLexer();
      }
      if (!parseUnaryExpression()) {
        builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
      }
      expr.done(JSElementTypes.PREFIX_EXPRESSION);
      return true;
    } else {
      // The right operand of ** is parsed by recursion, so 2 ** 3 ** 2 nests as 2 ** (3 ** 2).
      final PsiBuilder.Marker expr = builder.mark();
      final boolean result = super.parseUnaryExpression();

      if (builder.getTokenType() != JSTokenTypes.MULTMULT) {
        expr.drop();
        return result;
      } else {
        builder.advanceLexer();
        parseUnaryExpression();
        expr.done(JSElementTypes.BINARY_EXPRESSION);
        return true;
      }
    }
  }

  @Override
  public boolean parsePrimaryExpression() {
    // `async function` goes to the function-expression parser, any other async start to the arrow
    // parser; on failure the builder rolls back to before async so the base parser can read it as
    // an identifier.
    if (builder.getTokenType() == JSTokenTypes.ASYNC_KEYWORD && hasAsyncSupport()) {
      final PsiBuilder.Marker asyncStart = builder.mark();

      if (builder.lookAhead(1) == JSTokenTypes.FUNCTION_KEYWORD ?
          ((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).parseFunctionExpression() :
          ((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).parseArrowFunction()) {
        asyncStart.drop();
        return true;
      } else {
        asyncStart.rollbackTo();
      }
    } else if (builder.getTokenType() == JSTokenTypes.CLASS_KEYWORD) {
      ((ES6StatementParser)myJavaScriptParser.getStatementParser()).parseClassNoMarker(builder.mark(), true);
      return true;
    }

    return super.parsePrimaryExpression();
  }

  /**
   * Subclasses can return false to have async handled by the base parser.
   */
  protected boolean hasAsyncSupport() {
    return true;
  }

  @Override
  protected boolean parseNewExpression() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.NEW_KEYWORD);
    // Only new followed by a dot takes this path; any other name than target reports an error yet
    // is consumed and kept inside META_PROPERTY.
    if (builder.lookAhead(1) == JSTokenTypes.DOT) {
      final PsiBuilder.Marker marker = builder.mark();

      builder.advanceLexer();
      builder.advanceLexer();
      if (builder.getTokenType() == JSTokenTypes.IDENTIFIER) {
        if (!"target".equals(builder.getTokenText())) {
          builder.error(JSBundle.message("javascript.parser.message.expected.target"));
        }
        builder.advanceLexer();
      } else {
        builder.error(JSBundle.message("javascript.parser.message.expected.identifier"));
      }
      marker.done(ES6ElementTypes.META_PROPERTY);
      return false;
    }
    return super.parseNewExpression();
  }

  @Override
  public boolean parseAssignmentExpression(final boolean noIn1, boolean defaultAssignmentExpression) {
    // An arrow function is tried first when the token is `(` or an identifier, since both can also
    // start an ordinary expression.
    if (
      (builder.getTokenType() == JSTokenTypes.LPAR || isIdentifierToken(builder.getTokenType()))
      && ((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).parseArrowFunction()
      ) {
      return true;
    } else {
      return super.parseAssignmentExpression(noIn1, defaultAssignmentExpression);
    }
  }

  /**
   * Tells the base parser that generator syntax is accepted.
   */
  @Override
  protected boolean hasGeneratorsSupport() {
    return true;
  }
}

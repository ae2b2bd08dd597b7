/*
 * Extends the ES6 expression parser with TypeScript syntax through its override hooks:
 * angle-bracket type assertions, generic arrow functions, `as` casts, type argument lists, and
 * TypeScript element types for new expressions and function properties. parseUnaryExpression is
 * the entry point for casts. It parses an operand through parseUnaryExpressionInner, then wraps it
 * in one TYPE_AS_EXPRESSION for each following `as`, while getCurrentBinarySignPriority keeps `as`
 * and `is` out of binary parsing. A leading `<` is read as a cast only when the dialect lacks E4X;
 * otherwise a JSX-aware lookahead decides whether to try an arrow before falling back to the base
 * parser.
 */
package com.intellij.lang.javascript.ecmascript6.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.ecmascript6.parsing.ES6ExpressionParser;
import com.intellij.lang.ecmascript6.types.ES6FunctionPropertyElementType;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.tree.IElementType;

public class TypeScriptExpressionParser extends ES6ExpressionParser<TypeScriptParser> {
  TypeScriptExpressionParser(TypeScriptParser parser) {super(parser);}

  @Override
  protected boolean parseUnaryExpression() {
    PsiBuilder.Marker expr = builder.mark();
    boolean result = parseUnaryExpressionInner();

    if (!result) {
      expr.drop();
      return false;
    }

    // Each `as` completes the current marker, which opens before the operand, and precede() opens
    // a new marker in front of it, so `x as A as B` nests the first cast inside the second.
    while (builder.getTokenType() == JSTokenTypes.AS_KEYWORD && parseCustomPostfixExpression(expr)) {
      expr = expr.precede();
    }

    // The last marker is never completed, so it is dropped.
    expr.drop();
    return true;
  }

  private boolean parseUnaryExpressionInner() {
    if (builder.getTokenType() == JSTokenTypes.LT) {
      boolean canBeArrow = checkCanBeArrowForJSX();

      // Without E4X, checkCanBeArrowForJSX always allows this attempt, so a generic arrow such as
      // `<T>(x) => x` is tried before a cast.
      if (canBeArrow && myJavaScriptParser.getFunctionParser().parseArrowFunction()) {
        return true;
      }

      // Builds `<Type>operand` as TYPE_ASSERTION; a missing `>` or operand is reported as an
      // error, but the node is still completed and true is returned.
      if (isRegularTypeScript()) { // casting expression
        PsiBuilder.Marker expr = builder.mark();
        builder.advanceLexer();
        myJavaScriptParser.getTypeParser().parseType();
        if (builder.getTokenType() != JSTokenTypes.GT) {
          builder.error(JSBundle.message("javascript.parser.message.expected.gt"));
        }
        else {
          builder.advanceLexer();
        }
        // The operand is parsed recursively, so `<A><B>x` nests one assertion inside another.
        if (!parseUnaryExpression()) {
          builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
        }
        expr.done(JSElementTypes.TYPE_ASSERTION);
        return true;
      }
    }

    return super.parseUnaryExpression();
  }

  /**
   * With E4X on, an identifier after `<` that is followed by a comma (`<T,`) allows an arrow. One
   * followed by `extends` allows it unless the next token is `=` or `>`, and any other identifier
   * (`<div>`) does not. A non-identifier after `<`, or no E4X, leaves the result true.
   */
  private boolean checkCanBeArrowForJSX() {

    boolean canBeArrow = true;

    if (!isRegularTypeScript()) {
      final IElementType tok = builder.lookAhead(1);
      if (isIdentifierToken(tok)) {
        final IElementType secondToken = builder.lookAhead(2);

        if (secondToken == JSTokenTypes.EXTENDS_KEYWORD) {
          final IElementType thirdToken = builder.lookAhead(3);

          if (thirdToken == JSTokenTypes.EQ || thirdToken == JSTokenTypes.GT) {
            canBeArrow = false;
          }
        }
        else if (secondToken == JSTokenTypes.COMMA) {
          canBeArrow = true;
        }
        else {
          canBeArrow = false;
        }
      }
    }

    return canBeArrow;
  }

  public boolean isRegularTypeScript() {
    final JSLanguageDialect dialect = myJavaScriptParser.getDialect();
    // A missing dialect counts as plain TypeScript.
    if (dialect == null) return true;
    return !dialect.getOptionHolder().hasFeature(JSLanguageFeature.E4X);
  }

  @Override
  public boolean parsePrimaryExpression() {
    // After a parenthesized expression a following `<` is tried as a type argument list, and true
    // is returned whether or not that list parses.
    if (builder.getTokenType() == JSTokenTypes.LPAR) {
      parseParenthesizedExpression();

      if (builder.getTokenType() == JSTokenTypes.LT) {
        tryParseTypeArgumentList(true, TypeScriptElementTypes.TYPE_ARGUMENT_LIST);
      }

      return true;
    }

    return super.parsePrimaryExpression();
  }

  @Override
  protected boolean parseQualifiedTypeNameTail(PsiBuilder.Marker expr) {
    // The given marker is dropped without producing a node.
    expr.drop();

    // A `<` preceded by a semantic line feed is not taken as type arguments.
    if (builder.getTokenType() == JSTokenTypes.LT && !hasSemanticLinefeedBefore(builder)) {
      return tryParseTypeArgumentList(false, TypeScriptElementTypes.TYPE_ARGUMENT_LIST);
    }
    return true;
  }

  @Override
  protected boolean parseDialectSpecificMemberExpressionPart() {
    // Speculative parse: in `f<T>(x)` the type arguments are kept because `(` follows; in `a < b`
    // everything is rolled back so `<` stays a comparison, and false is returned.
    if (builder.getTokenType() == JSTokenTypes.LT) {
      PsiBuilder.Marker m = builder.mark();
      if (tryParseTypeArgumentList(true, TypeScriptElementTypes.TYPE_ARGUMENT_LIST) &&
          builder.getTokenType() == JSTokenTypes.LPAR) {
        m.drop();
        return true;
      }
      else {
        m.rollbackTo();
      }
    }

    return false;
  }

  @Override
  protected IElementType getNewExpressionElementType() {return JSElementTypes.TYPESCRIPT_NEW_EXPRESSION;}

  @Override
  protected int getCurrentBinarySignPriority(boolean allowIn, boolean advance) {
    IElementType tokenType = builder.getTokenType();
    // Returning -1 stops binary parsing at `is` or `as`; `as` is then taken by the postfix loop in
    // parseUnaryExpression.
    if (tokenType == JSTokenTypes.IS_KEYWORD || tokenType == JSTokenTypes.AS_KEYWORD) return -1;

    // Only a positive priority from this helper is used; otherwise the base priorities apply.
    int x = getUncollapsedComparisonOperatorsPriority(advance, builder);
    if (x > 0) {
      return x;
    }

    return super.getCurrentBinarySignPriority(allowIn, advance);
  }

  @Override
  protected boolean isFunctionPropertyStart() {
    // A property name followed by `<`, as in `foo<T>() {}`, also starts a function property.
    return JSKeywordSets.PROPERTY_NAMES.contains(builder.getTokenType()) && builder.lookAhead(1) == JSTokenTypes.LT ||
           super.isFunctionPropertyStart();
  }

  @Override
  protected ES6FunctionPropertyElementType getFunctionPropertyElementType() {
    return JSStubElementTypes.TYPESCRIPT_FUNCTION_PROPERTY;
  }

  /**
   * Completes the caller's marker, which opens before the operand, so the TYPE_AS_EXPRESSION spans
   * the operand, `as` and the type; an `as` on a new line is left unparsed and false is returned.
   */
  protected boolean parseCustomPostfixExpression(PsiBuilder.Marker expr) {
    if (builder.getTokenType() == JSTokenTypes.AS_KEYWORD &&
        !hasSemanticLinefeedBefore(builder)) {
      builder.advanceLexer();
      myJavaScriptParser.getTypeParser().parseType();
      expr.done(JSElementTypes.TYPE_AS_EXPRESSION);
      return true;
    }
    return false;
  }
}

/*
 * Extends ES6 expression parsing with Flow syntax. It parses "(expr: Type)" as a type cast instead
 * of a parenthesized expression. It gives uncollapsed comparison operators precedence over the
 * inherited binary operators. It also treats a property name followed by "<" as the start of a
 * generic function property.
 */
package com.intellij.lang.javascript.flow.psi;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.ecmascript6.parsing.ES6ExpressionParser;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.flow.FlowJSElementTypes;
import com.intellij.psi.tree.IElementType;

public class FlowJSExpressionParser extends ES6ExpressionParser {
  public FlowJSExpressionParser(FlowJSParser parser) {
    super(parser);
  }

  @Override
  protected void parseParenthesizedExpression() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.LPAR);

    final PsiBuilder.Marker expr = builder.mark();
    builder.advanceLexer();
    // A missing expression is reported, but parsing continues so that a cast type or ")" can still
    // be read.
    if (!parseExpressionOptional(true, true)) {
      builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
    }

    IElementType elementType = JSElementTypes.PARENTHESIZED_EXPRESSION;

    // A colon after the inner expression turns the node into TYPE_CAST, e.g. "(x: number)".
    if (builder.getTokenType() == JSTokenTypes.COLON) {
      builder.advanceLexer();
      myJavaScriptParser.getTypeParser().parseType();
      elementType = FlowJSElementTypes.TYPE_CAST;
    }

    checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen");

    expr.done(elementType);
  }

  @Override
  protected int getCurrentBinarySignPriority(boolean allowIn, boolean advance) {
    int x = getUncollapsedComparisonOperatorsPriority(advance, builder);
    // A positive priority means an uncollapsed comparison operator matched; zero or less defers to
    // the ES6 rules.
    if (x > 0) return x;
    return super.getCurrentBinarySignPriority(allowIn, advance);
  }

  @Override
  protected boolean isFunctionPropertyStart() {
    return (JSKeywordSets.PROPERTY_NAMES.contains(builder.getTokenType()) && builder.lookAhead(1) == JSTokenTypes.LT ||
           super.isFunctionPropertyStart());
  }
}

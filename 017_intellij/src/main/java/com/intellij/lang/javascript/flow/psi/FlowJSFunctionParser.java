/*
 * Parses Flow function syntax on top of the JSX function parser and builds Flow-specific function
 * element types. A leading declare, optionally followed by async and export, is parsed as the
 * function's attribute list and leaves a flag on the builder. parseSingleParameter reads that flag
 * to accept parameters written as bare types. Parameters may also carry a ? mark, and an async
 * arrow function may be followed by a type parameter list.
 */
package com.intellij.lang.javascript.flow.psi;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.ecmascript6.parsing.jsx.JSXFunctionParser;
import com.intellij.lang.javascript.flow.FlowJSElementTypes;
import com.intellij.lang.javascript.parsing.FunctionParser;
import com.intellij.psi.tree.IElementType;

public class FlowJSFunctionParser extends JSXFunctionParser<FlowJSParser> {

  public FlowJSFunctionParser(FlowJSParser parser) {
    super(parser);
  }

  @Override
  public void parseParameterOptionalMark() {
    // parse '?'
    if (builder.getTokenType() == JSTokenTypes.QUEST) {
      builder.advanceLexer();
    }
  }

  @Override
  public boolean parseAttributesList() {
    if (builder.getTokenType() == JSTokenTypes.DECLARE_KEYWORD) {
      PsiBuilder.Marker mark = builder.mark();
      builder.advanceLexer();
      // async is consumed only when function follows, so declare async function f() records the
      // async modifier while other uses of async are left for the caller.
      if (builder.getTokenType() == JSTokenTypes.ASYNC_KEYWORD &&
          builder.lookAhead(1) == JSTokenTypes.FUNCTION_KEYWORD) {
        builder.advanceLexer();
        builder.putUserData(HAD_ASYNC_MODIFIER_KEY, Boolean.TRUE);
      }
      if (builder.getTokenType() == JSTokenTypes.EXPORT_KEYWORD) {
        builder.advanceLexer();
      }
      mark.done(getAttributeListElementType());

      // The flag stays on the builder after this call; parseSingleParameter compares against the
      // same literal to detect the declare context.
      builder.putUserData(FunctionParser.methodsEmptinessKey, "a");
      return true;
    }

    return super.parseAttributesList();
  }

  @Override
  protected boolean parseSingleParameter(PsiBuilder.Marker mark) {
    if (builder.getUserData(FunctionParser.methodsEmptinessKey) != "a") {
      return super.parseSingleParameter(mark);
    }

    // Speculative parse: the parameter attempt is rolled back unless it is clean and ends at a
    // comma or closing parenthesis.
    PsiBuilder.Marker attemptToParseExpression = builder.mark();
    final FunctionParser.ParseResult parseFormalParamName = doParseSingleParameter();

    // Any error, or a following token such as < after Array in (Array<string>), sends the input
    // back to be parsed as a type instead.
    if (!parseFormalParamName.acceptResult ||
        parseFormalParamName.hasCriticalErrors ||
        parseFormalParamName.hasOtherErrors ||
        (builder.getTokenType() != JSTokenTypes.COMMA &&
         builder.getTokenType() != JSTokenTypes.RPAR)) {
      attemptToParseExpression.rollbackTo();
    }
    else {
      // It looks like parameter.
      attemptToParseExpression.drop();
      mark.done(parseFormalParamName.elementType);
      return true;
    }

    //noinspection ConstantConditions
    if (myJavaScriptParser.getTypeParser().parseType()) {
      mark.done(getParameterType());
      return true;
    }

    // Neither a parameter nor a type could be parsed: an error is reported, the marker is dropped
    // without a node and false is returned.
    builder.error(JSBundle.message("javascript.parser.message.expected.formal.parameter.name"));
    mark.drop();
    return false;
  }

  @Override
  public boolean isFunctionDeclarationStart() {
    // declare async counts as a function start here; every other case is left to the JSX parser.
    if (builder.getTokenType() == JSTokenTypes.DECLARE_KEYWORD &&
        builder.lookAhead(1) == JSTokenTypes.ASYNC_KEYWORD) {
      return true;
    }

    return super.isFunctionDeclarationStart();
  }

  @Override
  protected boolean isValidFirstParameterStart(IElementType tokenType) {
    // Every token is accepted as the start of the first parameter, so type-only parameters are not
    // rejected early.
    return true;
  }

  @Override
  protected boolean isAcceptableLambdaTokenAfterAsync(IElementType tokenType) {
    // Accepting < lets a generic async arrow such as async <T>(x: T) => x be parsed.
    return super.isAcceptableLambdaTokenAfterAsync(tokenType) || tokenType == JSTokenTypes.LT;
  }

  @Override
  public IElementType getFunctionDeclarationElementType() {
    return FlowJSElementTypes.FLOW_JS_FUNCTION;
  }

  @Override
  protected IElementType getFunctionExpressionElementType() {
    return FlowJSElementTypes.FLOW_JS_FUNCTION_EXPRESSION;
  }
}

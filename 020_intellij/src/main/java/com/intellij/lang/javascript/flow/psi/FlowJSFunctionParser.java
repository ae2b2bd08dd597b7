/*
 * Adapts ES6 function parsing to Flow. It accepts a "?" optional-parameter mark and a trailing
 * comma in parameter lists. A leading "declare" is parsed as an attribute list, optionally
 * followed by "async" before "function".
 */
package com.intellij.lang.javascript.flow.psi;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.ecmascript6.parsing.ES6FunctionParser;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;

public class FlowJSFunctionParser extends ES6FunctionParser {
  public FlowJSFunctionParser(FlowJSParser parser) {
    super(parser);
  }

  @Override
  protected void parseParameterOptionalMark() {
    // The "?" is consumed without an error, as in "x?: number"; any other token is left alone.
    if (builder.getTokenType() == JSTokenTypes.QUEST) {
      builder.advanceLexer();
    }
  }

  @Override
  protected boolean tryParseArrowFunctionParameterType() {
    super.tryParseArrowFunctionParameterType();
    // the parameter type is consumed, but never reported as parsed
    return false;
  }

  @Override
  public boolean parseAttributesList() {
    if (builder.getTokenType() == JSTokenTypes.DECLARE_KEYWORD) {
      PsiBuilder.Marker marker = builder.mark();
      builder.advanceLexer();
      // "async" is absorbed only when "function" follows it, and the async flag is recorded in the
      // builder's user data.
      if (builder.getTokenType() == JSTokenTypes.ASYNC_KEYWORD && builder.lookAhead(1) == JSTokenTypes.FUNCTION_KEYWORD) {
        builder.advanceLexer();
        builder.putUserData(HAD_ASYNC_MODIFIER_KEY, Boolean.TRUE);
      }

      marker.done(JSStubElementTypes.ATTRIBUTE_LIST);
      // Stores the "a" marker that FlowJSStatementParser.parseClassMember checks before switching
      // to declaration-style members.
      builder.putUserData(methodsEmptinessKey, "a");
      return true;
    }

    return super.parseAttributesList();
  }

  @Override
  public boolean isFunctionDeclarationStart() {
    // "declare async" also starts a function declaration, alongside the inherited starts.
    return  (builder.getTokenType() == JSTokenTypes.DECLARE_KEYWORD && builder.lookAhead(1) == JSTokenTypes.ASYNC_KEYWORD ||
             super.isFunctionDeclarationStart());
  }

  @Override
  protected boolean allowLastCommaInParameterList() {
    return true;
  }
}

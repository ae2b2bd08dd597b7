/*
 * Adapts the ES6 function parser to Flow syntax. A leading declare, optionally followed by async
 * before function and then by export, is parsed as an attribute list and sets a builder flag.
 * While that flag holds, a parameter that does not parse cleanly as a named parameter may be a
 * bare type instead.
 */
package com.intellij.lang.javascript.flow.psi;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.ecmascript6.parsing.ES6FunctionParser;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.psi.tree.IElementType;

public class FlowJSFunctionParser extends ES6FunctionParser<FlowJSParser> {

  public FlowJSFunctionParser(FlowJSParser parser) {
    super(parser);
  }

  @Override
  public void parseParameterOptionalMark() {
    // The ? is consumed without a marker, so an optional mark leaves no node of its own in the
    // tree.
    if (builder.getTokenType() == JSTokenTypes.QUEST) {
      builder.advanceLexer();
    }
  }

  @Override
  public boolean parseAttributesList() {
    if (builder.getTokenType() == JSTokenTypes.DECLARE_KEYWORD) {
      PsiBuilder.Marker attrib = builder.mark();
      builder.advanceLexer();

      if (builder.getTokenType() == JSTokenTypes.ASYNC_KEYWORD && builder.lookAhead(1) == JSTokenTypes.FUNCTION_KEYWORD) {
        builder.advanceLexer();
        builder.putUserData(HAD_ASYNC_MODIFIER_KEY, true);
      }

      if (builder.getTokenType() == JSTokenTypes.EXPORT_KEYWORD) {
        builder.advanceLexer();
      }

      attrib.done(getAttributeListElementType());
      // parseSingleParameter compares this value by reference; setting it switches parameter
      // parsing into declare mode.
      builder.putUserData(methodsEmptinessKey, "a");
      return true;
    }

    return super.parseAttributesList();
  }

  @Override
  protected boolean parseSingleParameter(final PsiBuilder.Marker parameter) {
    if (builder.getUserData(methodsEmptinessKey) != "a") {
      return super.parseSingleParameter(parameter);
    }

    final PsiBuilder.Marker mark = builder.mark();
    ParseResult parseResult = doParseSingleParameter();
    // A named parameter is kept only if it parsed with no errors and is followed by a comma or );
    // otherwise everything it consumed is undone.
    if (parseResult.acceptResult && !parseResult.hasCriticalErrors && !parseResult.hasOtherErrors &&
        (builder.getTokenType() == JSTokenTypes.COMMA || builder.getTokenType() == JSTokenTypes.RPAR)
      ) {
      mark.drop();
      parameter.done(parseResult.elementType);
      return true;
    }
    mark.rollbackTo();

    // Falls back to reading the whole parameter as a type, for declared signatures whose
    // parameters carry no names.
    if (myJavaScriptParser.getTypeParser().parseType()) {
      parameter.done(getParameterType());
      return true;
    }
    else {
      builder.error(JSBundle.message("javascript.parser.message.expected.formal.parameter.name"));
      parameter.drop();
      return false;
    }
  }

  @Override
  public boolean isFunctionDeclarationStart() {
    return (builder.getTokenType() == JSTokenTypes.DECLARE_KEYWORD && builder.lookAhead(1) == JSTokenTypes.ASYNC_KEYWORD)
           || super.isFunctionDeclarationStart();
  }

  @Override
  protected boolean isValidFirstParameterStart(IElementType next) {
    return true;
  }

  @Override
  protected boolean supportsColonTypeCast() {
    return true;
  }

  @Override
  protected boolean isAcceptableLambdaTokenAfterAsync(IElementType tokenType) {
    // Also accepts < after async, so a type parameter list such as async <T>(x) => x is still read
    // as a lambda.
    return super.isAcceptableLambdaTokenAfterAsync(tokenType) || tokenType == JSTokenTypes.LT;
  }
}

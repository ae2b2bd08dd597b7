/*
 * Adapts the shared function parser to TypeScript. A parameter list may start with '<...>' type
 * parameters, and parameters may carry 'public' or 'private', a '?' mark and an initializer.
 * Functions, function expressions and parameters get TypeScript element types. parseParameterList
 * runs tryParseTypeParameterList first; if that fails, the parameters are not read and a new
 * JSParsingResult(true) is returned instead. methodsEmptinessKey in the builder's user data is
 * shared state: parseAttributesList stores "a" on a 'declare' modifier, and parseFunctionNoMarker
 * stores "p" only when the key is unset, restoring the earlier value afterwards.
 */
package com.intellij.lang.javascript.ecmascript6.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.parsing.FunctionParser;
import com.intellij.lang.javascript.parsing.JSParsingResult;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.stubs.JSParameterStub;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class TypeScriptFunctionParser extends FunctionParser<TypeScriptParser> {
  TypeScriptFunctionParser(final TypeScriptParser parser) {
    super(parser);
  }

  @Override
  public JSParsingResult parseParameterList(boolean funExpr) {
    return tryParseTypeParameterList() ? super.parseParameterList(funExpr) : new JSParsingResult(true);
  }

  @Override
  protected boolean parseParameterAttributeList() {
    boolean allowPropertyNameAsIdentifier = false;
    IElementType tokenType = builder.getTokenType();
    PsiBuilder.Marker attrList = builder.mark();

    // 'public' or 'private' counts as a modifier only when a property-name token follows. In
    // 'constructor(private x)' it goes into the attribute list, while a lone '(private)' leaves it
    // as the parameter name.
    if ((tokenType == JSTokenTypes.PUBLIC_KEYWORD || tokenType == JSTokenTypes.PRIVATE_KEYWORD) &&
        JSTokenTypes.JS_PROPERTY_NAME_TOKENS_SET.contains(builder.lookAhead(1))) {
      builder.advanceLexer();
      allowPropertyNameAsIdentifier = true;
    }

    // The ATTRIBUTE_LIST node is made even when it is empty.
    attrList.done(JSStubElementTypes.ATTRIBUTE_LIST);

    return allowPropertyNameAsIdentifier;
  }

  @Override
  protected IElementType getParameterType() {
    return JSStubElementTypes.TYPESCRIPT_PARAMETER;
  }

  @Override
  protected boolean hasParameterInitializers() {
    return true;
  }

  @Override
  public boolean tryParseTypeParameterList() {
    boolean result = true;

    if (builder.getTokenType() == JSTokenTypes.LT) {
      PsiBuilder.Marker typeParameterList = builder.mark();
      builder.advanceLexer();

      boolean first = true;
      // For example, '<T extends Base, U>' gives two TYPE_PARAMETER nodes inside one
      // TYPE_PARAMETER_LIST.
      while (builder.getTokenType() != JSTokenTypes.GT && !builder.eof()) {
        if (!first) {
          if (!checkMatches(builder, JSTokenTypes.COMMA, "javascript.parser.message.expected.comma")) {
            // The list marker is dropped and false is returned; tokens already read stay consumed.
            typeParameterList.drop();
            return false;
          }
          // A trailing comma may close the list, as in <T,>(x: T) => x, the generic arrow of TSX.
          if (builder.getTokenType() == JSTokenTypes.GT) break;
        }

        boolean typeParameterParsed = parseTypeParameter();
        result &= typeParameterParsed;
        if (!typeParameterParsed) {
          // A bad type parameter is skipped by one token so that the loop cannot stall.
          builder.advanceLexer();
        }
        first = false;
      }

      // Consumes the closing '>', or nothing at end of input; the list is closed either way.
      builder.advanceLexer();

      typeParameterList.done(JSElementTypes.TYPE_PARAMETER_LIST);
    }
    return result;
  }

  private boolean parseTypeParameter() {
    // Only a plain IDENTIFIER can name a type parameter here, not the wider set accepted by
    // isIdentifierToken.
    if (builder.getTokenType() != JSTokenTypes.IDENTIFIER) {
      builder.error(JSBundle.message("javascript.parser.message.expected.identifier"));
      return false;
    }

    PsiBuilder.Marker typeParameter = builder.mark();
    builder.advanceLexer();

    if (builder.getTokenType() == JSTokenTypes.EXTENDS_KEYWORD) {
      builder.advanceLexer();
      // The constraint's parse result is ignored; the parameter counts as parsed once its name is
      // read.
      myJavaScriptParser.getExpressionParser().parseType();
    }

    typeParameter.done(JSElementTypes.TYPE_PARAMETER);
    return true;
  }

  @Override
  protected IElementType getFunctionExpressionElementType() {
    return JSStubElementTypes.TYPESCRIPT_FUNCTION_EXPRESSION;
  }

  @Override
  protected IElementType getFunctionDeclarationElementType() {
    return JSStubElementTypes.TYPESCRIPT_FUNCTION;
  }

  @Override
  public boolean parseAttributesList() {
    PsiBuilder.Marker modifierList = builder.mark();
    // A '[' at this point produces no ATTRIBUTE_LIST and returns false.
    if (builder.getTokenType() == JSTokenTypes.LBRACKET) {
      modifierList.drop();
      return false;
    }

    while (JSTokenTypes.MODIFIERS.contains(builder.getTokenType())) {
      if (builder.getTokenType() == JSTokenTypes.DECLARE_KEYWORD) {
        // Once "a" is stored, parseFunctionNoMarker keeps it, since that method writes "p" only
        // when the key is unset.
        builder.putUserData(methodsEmptinessKey, "a");
      }
      builder.advanceLexer();
    }
    modifierList.done(JSStubElementTypes.ATTRIBUTE_LIST);
    return true;
  }

  @Override
  public void parseFunctionNoMarker(boolean expressionContext, @NotNull PsiBuilder.Marker functionMarker) {
    String methodsEmptiness = builder.getUserData(methodsEmptinessKey);
    try {
      if (methodsEmptiness == null) {
        builder.putUserData(methodsEmptinessKey, "p");
      }
      super.parseFunctionNoMarker(expressionContext, functionMarker);
    } finally {
      // Restores the earlier value, null included, so the "p" set for this function does not
      // outlive it, even when parsing throws.
      builder.putUserData(methodsEmptinessKey, methodsEmptiness);
    }
  }

  @Override
  protected boolean tryParseDestructuringPrimaryExpression(boolean isParameter) {
    return false;
  }

  @Override
  protected void parseParameterOptionalMark() {
    // Consumes an optional '?', as in 'x?: string'.
    if (builder.getTokenType() == JSTokenTypes.QUEST) {
      builder.advanceLexer();
    }
  }
}

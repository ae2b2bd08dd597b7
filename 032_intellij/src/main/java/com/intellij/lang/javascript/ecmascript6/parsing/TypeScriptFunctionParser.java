/*
 * Adapts the ES6 function parser to TypeScript. It handles parameter access modifiers and
 * decorators, the `?` optional mark, trailing commas, TypeScript element types for functions and
 * parameters, and modifier lists before declarations. parseAttributesList and
 * parseFunctionNoMarker share state through builder user data. A `declare` modifier stores a value
 * under methodsEmptinessKey, and parseFunctionNoMarker stores a default only when nothing is set,
 * restoring the prior value when it returns. The modifier list must therefore be parsed before the
 * function it applies to.
 */
package com.intellij.lang.javascript.ecmascript6.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.ecmascript6.parsing.ES6FunctionParser;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.parsing.FunctionParser;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.stubs.JSParameterStub;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class TypeScriptFunctionParser extends ES6FunctionParser<TypeScriptParser> {
  TypeScriptFunctionParser(TypeScriptParser parser) {super(parser);}

  @Override
  protected boolean parseParameterAttributeList() {
    // The return value reports whether an access modifier was consumed.
    boolean allowPropertyNameAsIdentifier = false;
    PsiBuilder.Marker attrList = builder.mark();

    if (builder.getTokenType() == JSTokenTypes.AT) {
      tryParseES7Decorators();
    }

    IElementType tokenType = builder.getTokenType();
    // An access modifier counts only when an identifier name follows it, so a parameter named
    // `public` is still read as a name.
    if ((tokenType == JSTokenTypes.PUBLIC_KEYWORD ||
         tokenType == JSTokenTypes.PROTECTED_KEYWORD ||
         tokenType == JSTokenTypes.PRIVATE_KEYWORD)
        && JSKeywordSets.IDENTIFIER_NAMES.contains(builder.lookAhead(1))) {
      builder.advanceLexer();
      allowPropertyNameAsIdentifier = true;
    }

    if (tokenType == JSTokenTypes.AT) {
         tryParseES7Decorators();
       }
    // The attribute list is completed even when it is empty.
    attrList.done(JSStubElementTypes.ATTRIBUTE_LIST);

    return allowPropertyNameAsIdentifier;
  }

  @Override
  protected JSStubElementType<JSParameterStub, JSParameter> getParameterType() {
    return TypeScriptElementTypes.TYPESCRIPT_PARAMETER;
  }

  @Override
  protected IElementType getFunctionExpressionElementType() {
    return JSStubElementTypes.TYPESCRIPT_FUNCTION_EXPRESSION;
  }

  @Override
  public IElementType getFunctionDeclarationElementType() {
    return JSStubElementTypes.TYPESCRIPT_FUNCTION;
  }


  @Override
  public boolean parseAttributesList() {
    // On `[`, no modifier list is built and false is returned.
    if (builder.getTokenType() == JSTokenTypes.LBRACKET) {
      return false;
    }

    PsiBuilder.Marker modifierList = builder.mark();
    boolean hadAttributes = tryParseES7Decorators();

    // Decorators followed by `export default` close the list at once, before any modifiers are
    // read.
    if (hadAttributes && myJavaScriptParser.getStatementParser().isExportDefault()) {
      modifierList.done(JSStubElementTypes.ATTRIBUTE_LIST);
      return true;
    }

    //noinspection ConstantConditions
    while (JSTokenTypes.MODIFIERS.contains(builder.getTokenType()) || TypeScriptStatementParser.isConstEnum(builder)) {
      // Modifiers and a `const enum` start become plain tokens inside the list, and `declare` and
      // `async` also leave flags in builder user data for later parsing.
      if (builder.getTokenType() == JSTokenTypes.DECLARE_KEYWORD) {
        builder.putUserData(methodsEmptinessKey, "a"); // anything non-null
      }
      else if (builder.getTokenType() == JSTokenTypes.ASYNC_KEYWORD) {
        builder.putUserData(HAD_ASYNC_MODIFIER_KEY, Boolean.TRUE);
      }

      builder.advanceLexer();
    }

    modifierList.done(JSStubElementTypes.ATTRIBUTE_LIST);
    return true;
  }

  @Override
  public boolean parseFunctionNoMarker(@NotNull FunctionParser.Context context, @NotNull PsiBuilder.Marker functionMarker) {
    String methodsEmptiness = builder.getUserData(methodsEmptinessKey);
    try {
      // A value already stored by a `declare` modifier is kept; otherwise a default is stored for
      // this function only.
      if (methodsEmptiness == null) {
        builder.putUserData(methodsEmptinessKey, "p");
      }
      return super.parseFunctionNoMarker(context, functionMarker);
    }
    finally {
      // Restored in finally, even if parsing throws, so this function's value does not carry over
      // to functions parsed afterwards.
      builder.putUserData(methodsEmptinessKey, methodsEmptiness);
    }
  }

  @Override
  protected void parseParameterOptionalMark() {
    // The `?` of `x?: T` is consumed without a node of its own.
    if (builder.getTokenType() == JSTokenTypes.QUEST) {
      builder.advanceLexer();
    }
  }

  @Override
  protected boolean allowLastCommaInParameterAndArgumentList() {
    // A trailing comma in parameter and argument lists is accepted.
    return true;
  }
}

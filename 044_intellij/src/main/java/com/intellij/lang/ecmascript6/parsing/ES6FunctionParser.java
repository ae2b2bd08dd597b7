/*
 * Extends the base function parser for ES6, recognizing `async` and `export` modifiers and
 * tracking whether the function being parsed is async. parseAttributesList records a consumed
 * `async` in HAD_ASYNC_MODIFIER_KEY. Function, arrow and method parsing then move that flag into
 * ASYNC_METHOD_KEY while the base parser handles the function, and restore the outer value
 * afterwards. As a result isAsyncContext reflects the innermost function, and the attribute list
 * must be parsed before the function for the flag to be seen.
 */
package com.intellij.lang.ecmascript6.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.parsing.FunctionParser;
import com.intellij.openapi.util.Key;

import org.jetbrains.annotations.NotNull;

public class ES6FunctionParser extends FunctionParser<ES6Parser> {
  /**
   * Set only by parseAttributesList, and cleared by whichever function parse consumes it next.
   */
  protected static final Key<Boolean> HAD_ASYNC_MODIFIER_KEY = Key.create("js.asyncModifier");
  static final Key<Boolean> ASYNC_METHOD_KEY = Key.create("js.asyncMethod");

  protected ES6FunctionParser(ES6Parser parser) {
    super(parser);
  }

  @Override
  protected void parseFunctionExpressionAttributeList() {
    // Only `async` opens an attribute list before a function or arrow expression.
    if (builder.getTokenType() == JSTokenTypes.ASYNC_KEYWORD) {
      parseAttributesList();
    }
  }

  @Override
  public boolean parseFunctionNoMarker(Context context, @NotNull PsiBuilder.Marker functionMarker) {
    // Example: in `async function f(){ function g(){} await x }`, g runs with a null flag, so
    // `await` is not a keyword inside it. After g returns, the restore brings back TRUE for f's
    // remaining body.
    Boolean isAsync = builder.getUserData(HAD_ASYNC_MODIFIER_KEY);
    builder.putUserData(HAD_ASYNC_MODIFIER_KEY, null);
    Boolean wasAsync = builder.getUserData(ASYNC_METHOD_KEY);
    builder.putUserData(ASYNC_METHOD_KEY, isAsync);

    final boolean result = super.parseFunctionNoMarker(context, functionMarker);

    builder.putUserData(ASYNC_METHOD_KEY, wasAsync);
    return result;
  }

  public boolean isAsyncContext() {
    // A null value, as outside any tracked function, counts as not async.
    return Boolean.TRUE.equals(builder.getUserData(ASYNC_METHOD_KEY));
  }

  @Override
  public boolean hasSupportAnnotation() {
    return true;
  }

  @Override
  public boolean parseAttributesList() {
    // A bracketed attribute is not handled here; false is returned and nothing is consumed.
    if (builder.getTokenType() == JSTokenTypes.LBRACKET) return false;

    PsiBuilder.Marker modifierList = builder.mark();
    boolean hadAttributes = tryParseAttributesWithoutBrackets();

    if (builder.getTokenType() == JSTokenTypes.EXPORT_KEYWORD) {
      builder.advanceLexer();
      hadAttributes = true;
    }

    if (builder.getTokenType() == JSTokenTypes.ASYNC_KEYWORD) {
      builder.advanceLexer();
      builder.putUserData(HAD_ASYNC_MODIFIER_KEY, Boolean.TRUE);
      hadAttributes = true;
    }

    // The node is completed only when at least one attribute was read, so no empty ATTRIBUTE_LIST
    // is created. The method returns true either way.
    if (hadAttributes) {
      modifierList.done(JSStubElementTypes.ATTRIBUTE_LIST);
    }
    else {
      modifierList.drop();
    }
    return true;
  }

  @Override
  public boolean parseArrowFunctionNoMarker(PsiBuilder.Marker arrowFunction) {
    // An arrow function's own `async` is consumed first, so the flag read below belongs to this
    // arrow.
    parseFunctionExpressionAttributeList();

    Boolean isAsync = builder.getUserData(HAD_ASYNC_MODIFIER_KEY);
    builder.putUserData(HAD_ASYNC_MODIFIER_KEY, null);
    Boolean wasAsync = builder.getUserData(ASYNC_METHOD_KEY);
    builder.putUserData(ASYNC_METHOD_KEY, isAsync);

    final boolean result = super.parseArrowFunctionNoMarker(arrowFunction);

    builder.putUserData(ASYNC_METHOD_KEY, wasAsync);
    return result;
  }

}

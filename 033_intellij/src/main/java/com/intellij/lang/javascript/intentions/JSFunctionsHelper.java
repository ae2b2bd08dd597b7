package com.intellij.lang.javascript.intentions;

import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Rewrites a function between its forms: a function expression and a shorthand method of an object literal. */
public final class JSFunctionsHelper {
  private JSFunctionsHelper() {
  }

  /** The shorthand method {@code name(params) {body}} with the function's parameters and body, or null when it has none. */
  public static @Nullable ES6FunctionProperty createFunctionProperty(@NotNull JSFunction function, @NotNull String name) {
    String signatureAndBody = signatureAndBody(function);
    if (signatureAndBody == null) return null;
    String prefix = (function.isAsync() ? "async " : "") + (function.isGenerator() ? "*" : "");
    JSObjectLiteralExpression literal =
      JSChangeUtil.createExpressionPsiWithContext("{" + prefix + name + signatureAndBody + "}", function, JSObjectLiteralExpression.class);
    JSProperty property = literal != null ? literal.getFirstProperty() : null;
    return property instanceof ES6FunctionProperty ? (ES6FunctionProperty)property : null;
  }

  /** The function expression {@code function (params) {body}} with the function's parameters and body, or null when it has none. */
  public static @Nullable JSFunction createAnonymousFunction(@NotNull JSFunction function) {
    String signatureAndBody = signatureAndBody(function);
    if (signatureAndBody == null) return null;
    String text = (function.isAsync() ? "async " : "") + "function" + (function.isGenerator() ? "*" : "") + " " + signatureAndBody;
    return JSChangeUtil.createExpressionPsiWithContext(text, function, JSFunctionExpression.class);
  }

  private static @Nullable String signatureAndBody(@NotNull JSFunction function) {
    JSParameterList parameters = function.getParameterList();
    JSBlockStatement body = function.getBlock();
    if (parameters == null || body == null) return null;
    return parameters.getText() + " " + body.getText();
  }
}

/*
 * A deprecated JSX dialect built from the JS-with-JSX options and ECMAScript 6, plus a static
 * check that spots React component-class factory calls by the callee's name; the check needs no
 * dialect instance.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;

@Deprecated(forRemoval = true)
public class JSXHarmonyLanguageDialect extends JSLanguageDialect {
  /** The options the dialect is made with: JavaScript with JSX. */
  public static final DialectOptionHolder DIALECT_OPTION_HOLDER = DialectOptionHolder.JS_WITH_JSX;

  public JSXHarmonyLanguageDialect() {
    // Passes the same option set that DIALECT_OPTION_HOLDER holds.
    super("JSX Harmony", DialectOptionHolder.JS_WITH_JSX, JavaScriptSupportLoader.ECMA_SCRIPT_6);
  }

  /** Whether the expression makes a React component class: a call of createClass (React.createClass) or createReactClass. */
  public static boolean isReactComponent(@org.jetbrains.annotations.Nullable com.intellij.lang.javascript.psi.JSExpression expression) {
    if (!(expression instanceof com.intellij.lang.javascript.psi.JSCallExpression)) return false;
    com.intellij.lang.javascript.psi.JSExpression method = ((com.intellij.lang.javascript.psi.JSCallExpression)expression).getMethodExpression();
    // A callee that is not a reference, such as the call in f()(), has no name to test.
    if (!(method instanceof com.intellij.lang.javascript.psi.JSReferenceExpression)) return false;
    String name = ((com.intellij.lang.javascript.psi.JSReferenceExpression)method).getReferenceName();
    // Only the last name segment is compared, so x.createClass(...) also matches; a null name
    // gives false.
    return "createClass".equals(name) || "createReactClass".equals(name);
  }
}

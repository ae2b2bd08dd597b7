/*
 * Recognizes Closure Library goog.require calls and wraps the call's first argument, when it is a
 * literal, in a module reference; getGclModuleReference checks the method expression with
 * isGoogRequireCall first and gives null if that fails.
 */
package com.intellij.lang.javascript.frameworks.gcl;

import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** References of Closure Library {@code goog.require("name")} calls. */
public final class JSGclReferenceContributor {
  private JSGclReferenceContributor() {
  }

  public static boolean isGoogRequireCall(@Nullable JSExpression methodExpression) {
    if (!(methodExpression instanceof JSReferenceExpression)) return false;
    JSReferenceExpression reference = (JSReferenceExpression)methodExpression;
    JSExpression qualifier = reference.getQualifier();
    // Only an unqualified goog followed by require matches; a.goog.require, a bare require or a
    // method expression that is not a reference all fail.
    return "require".equals(reference.getReferenceName()) && qualifier instanceof JSReferenceExpression &&
           ((JSReferenceExpression)qualifier).getQualifier() == null && "goog".equals(((JSReferenceExpression)qualifier).getReferenceName());
  }

  /** The module reference of the call's first argument, when the call is a {@code goog.require} of a literal. */
  public static @Nullable JSGclModuleReference getGclModuleReference(@NotNull JSCallExpression call) {
    if (!isGoogRequireCall(call.getMethodExpression())) return null;
    JSExpression[] arguments = call.getArguments();
    // No arguments, or a first argument that is not a literal, such as a variable, gives null.
    return arguments.length > 0 && arguments[0] instanceof JSLiteralExpression ? new JSGclModuleReference((JSLiteralExpression)arguments[0]) : null;
  }
}

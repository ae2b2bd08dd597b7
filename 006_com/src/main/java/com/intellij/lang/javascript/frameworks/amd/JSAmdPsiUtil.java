package com.intellij.lang.javascript.frameworks.amd;

import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;

/** AMD modules: {@code define(...)} calls and their module names. */
public final class JSAmdPsiUtil {
  private static final String DEFINE = "define";

  private JSAmdPsiUtil() {
  }

  public static boolean isDefineCall(@NotNull JSCallExpression call) {
    JSExpression method = call.getMethodExpression();
    return method instanceof JSReferenceExpression && ((JSReferenceExpression)method).getQualifier() == null &&
           DEFINE.equals(((JSReferenceExpression)method).getReferenceName());
  }

  /** Whether the node is a {@code define(...)} call. */
  public static boolean isDefineCall(@NotNull com.intellij.lang.ASTNode node) {
    return node.getPsi() instanceof JSCallExpression && isDefineCall((JSCallExpression)node.getPsi());
  }

  /** The expression that makes the module, the last argument of {@code define([...], function (...) {...})}, or null for no arguments. */
  public static @org.jetbrains.annotations.Nullable JSExpression getModuleInitializer(@NotNull JSCallExpression call) {
    JSExpression[] arguments = call.getArguments();
    return arguments.length > 0 ? arguments[arguments.length - 1] : null;
  }

  /** The name a define call gives its module, {@code define("name", [...], factory)}: the first argument's string, or null. */
  public static @org.jetbrains.annotations.Nullable String getExplicitModuleName(@NotNull JSCallExpression call) {
    JSExpression[] arguments = call.getArguments();
    if (arguments.length > 0 && arguments[0] instanceof JSLiteralExpression && ((JSLiteralExpression)arguments[0]).isQuotedLiteral()) {
      return unifyModuleName((JSLiteralExpression)arguments[0]);
    }
    return null;
  }

  /** The namespace the explicit module name stands for: its last path segment ("lib/util" gives "util"), or null. */
  public static @org.jetbrains.annotations.Nullable String getNamespaceFromExplicitModuleName(@NotNull JSCallExpression call) {
    String name = getExplicitModuleName(call);
    return name != null ? name.substring(name.lastIndexOf('/') + 1) : null;
  }

  /** Whether the element lies in a function passed to a {@code define} call. */
  public static boolean isWithinAmdModule(@NotNull PsiElement element) {
    JSFunctionExpression function = PsiTreeUtil.getParentOfType(element, JSFunctionExpression.class);
    while (function != null) {
      PsiElement arguments = function.getParent();
      if (arguments instanceof JSArgumentList && arguments.getParent() instanceof JSCallExpression &&
          isDefineCall((JSCallExpression)arguments.getParent())) {
        return true;
      }
      function = PsiTreeUtil.getParentOfType(function, JSFunctionExpression.class);
    }
    return false;
  }

  /** Whether the implicit element is the module name of a {@code define("name", ...)} call, as the AMD indexing marks it ("amd"). */
  public static boolean isAmdModuleName(@NotNull com.intellij.lang.javascript.psi.stubs.JSImplicitElement element) {
    return "amd".equals(element.getUserString());
  }

  /** The module name of the literal: its value without quotes and without a ".js" ending. */
  public static @NotNull String unifyModuleName(@NotNull JSLiteralExpression literal) {
    return StringUtil.trimEnd(StringUtil.unquoteString(literal.getText()), ".js");
  }
}

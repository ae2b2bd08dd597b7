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

  /** The module name of the literal: its value without quotes and without a ".js" ending. */
  public static @NotNull String unifyModuleName(@NotNull JSLiteralExpression literal) {
    return StringUtil.trimEnd(StringUtil.unquoteString(literal.getText()), ".js");
  }
}

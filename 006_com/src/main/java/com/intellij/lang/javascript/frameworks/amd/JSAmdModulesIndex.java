package com.intellij.lang.javascript.frameworks.amd;

import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** AMD modules of a file. */
public final class JSAmdModulesIndex {
  private JSAmdModulesIndex() {
  }

  /** The function of the file's first {@code define} call outside any function, if its last argument is one. */
  public static @Nullable JSFunctionExpression findDefaultAmdModule(@NotNull JSFile file) {
    for (JSCallExpression call : PsiTreeUtil.findChildrenOfType(file, JSCallExpression.class)) {
      if (!JSAmdPsiUtil.isDefineCall(call) || PsiTreeUtil.getParentOfType(call, JSFunctionExpression.class) != null) continue;
      JSExpression[] arguments = call.getArguments();
      if (arguments.length > 0 && arguments[arguments.length - 1] instanceof JSFunctionExpression) {
        return (JSFunctionExpression)arguments[arguments.length - 1];
      }
    }
    return null;
  }
}

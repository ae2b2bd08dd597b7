package com.intellij.lang.javascript.modules;

import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the last import declaration or require statement among the direct children of a scope, where a new
 * import or require goes after.
 */
public class LastImportRequireInScope {
  private final boolean mySkipComments;

  /** @param skipComments when false, a comment on the same line right after the last import is selected instead of it */
  public LastImportRequireInScope(boolean skipComments) {
    mySkipComments = skipComments;
  }

  /** The last import or require of the scope (or the comment closing its line); null when the scope has none. */
  public @Nullable PsiElement findAndSelect(@NotNull PsiElement scope) {
    PsiElement last = null;
    for (PsiElement child = scope.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof ES6ImportDeclaration || isRequireStatement(child)) last = child;
    }
    if (last == null || mySkipComments) return last;
    PsiElement next = last.getNextSibling();
    if (next instanceof PsiWhiteSpace && !next.getText().contains("\n")) next = next.getNextSibling();
    return next instanceof PsiComment ? next : last;
  }

  private static boolean isRequireStatement(@NotNull PsiElement element) {
    if (!(element instanceof JSVarStatement)) return false;
    for (JSInitializerOwner declaration : ((JSVarStatement)element).getDeclarations()) {
      if (declaration.getInitializer() instanceof JSCallExpression call && CommonJSUtil.calculateIsRequireCall(call)) return true;
    }
    return false;
  }
}

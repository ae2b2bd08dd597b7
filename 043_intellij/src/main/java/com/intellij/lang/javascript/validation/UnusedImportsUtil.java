package com.intellij.lang.javascript.validation;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Rules on the imports a file needs. */
public final class UnusedImportsUtil {
  private UnusedImportsUtil() {
  }

  /**
   * Whether the reference stands where a qualified name needs no import: in an import or package statement, or in an
   * attribute list (metadata).
   */
  public static boolean isSomeNodeThatShouldNotHaveImportsWhenQualified(@NotNull JSReferenceExpression expression,
                                                                        @Nullable PsiElement element) {
    return PsiTreeUtil.getParentOfType(expression, JSImportStatement.class, JSPackageStatement.class, JSAttributeList.class) != null;
  }
}

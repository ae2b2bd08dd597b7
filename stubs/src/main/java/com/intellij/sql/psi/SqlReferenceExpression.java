// Stand-in for the host: a reference expression (SQL language engine).
package com.intellij.sql.psi;

import com.intellij.psi.ResolveResult;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.psi.PsiElement;
public interface SqlReferenceExpression extends SqlExpression {
  @Nullable PsiElement resolve();

  default @Nullable String getName() {
    return getText();
  }

  default @Nullable SqlReferenceElementType getReferenceElementType() {
    return null;
  }

  /**
   * Always empty here; the SQL engine returns the resolved targets.
   */
  default ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
    return ResolveResult.EMPTY_ARRAY;
  }

  default @Nullable SqlExpression getQualifierExpression() {
    return null;
  }
}

// Stand-in for the host: a reference expression (SQL language engine).
package com.intellij.sql.psi;

import org.jetbrains.annotations.Nullable;
import com.intellij.psi.PsiElement;
public interface SqlReferenceExpression extends SqlExpression {
  @Nullable PsiElement resolve();
}

// Stand-in for the host: a PSI class of the SQL language engine (a function call).
package com.intellij.sql.psi.impl;

import com.intellij.psi.PsiElement;
import com.intellij.sql.psi.SqlReferenceExpression;
import com.intellij.sql.psi.SqlType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SqlFunctionCallExpressionImpl {
  /** The type a call of the referenced routine returns; this host's engine types nothing. */
  public static @NotNull SqlType createFunctionReturnType(@NotNull SqlReferenceExpression ref, @Nullable PsiElement context) {
    return SqlType.UNKNOWN;
  }
}

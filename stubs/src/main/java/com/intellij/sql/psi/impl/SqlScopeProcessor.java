// Stand-in for the host: the SQL language engine's name-resolution processor.
package com.intellij.sql.psi.impl;

import com.intellij.database.model.DasObject;
import com.intellij.database.model.ObjectKind;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.sql.dialects.SqlLanguageDialect;
import com.intellij.sql.psi.SqlType;
import com.intellij.util.containers.JBIterable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SqlScopeProcessor {
  private final JBIterable<ObjectKind> myKinds;

  public SqlScopeProcessor(@Nullable String name, @NotNull SqlLanguageDialect dialect, @NotNull JBIterable<ObjectKind> kinds,
                           @NotNull PsiElement place) {
    myKinds = kinds;
  }

  /** Whether the processor looks for objects of the kind. */
  public boolean isExpected(@NotNull ObjectKind kind) {
    return myKinds.contains(kind);
  }

  public boolean isResultEmpty() {
    return true;
  }

  /** Takes a found target; false stops the search. */
  public boolean executeTarget(@Nullable DasObject target, @NotNull PsiElement element, @Nullable SqlType sqlType,
                               Boolean forcedCaseSens, @NotNull ResolveState state) {
    return true;
  }
}

// Stand-in for the host: the SQL language engine's reference of a reference expression.
package com.intellij.sql.psi.impl;

import com.intellij.psi.PsiReference;
import com.intellij.sql.psi.SqlReferenceElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SqlReferenceImpl implements PsiReference {
  public abstract @NotNull SqlReferenceElementType getReferenceElementType();

  public abstract @Nullable String getReferenceName();
}

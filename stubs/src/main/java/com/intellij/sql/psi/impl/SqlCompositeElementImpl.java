// Stand-in for the host: the base of the SQL engine's composite PSI elements (built from an element type).
package com.intellij.sql.psi.impl;

import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.sql.psi.SqlElement;
import com.intellij.sql.psi.SqlVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SqlCompositeElementImpl implements SqlElement {
  /**
   * Fixed at construction and possibly null here; the SQL engine's element reads its type from its
   * tree node.
   */
  private final IElementType myElementType;

  public SqlCompositeElementImpl(@Nullable IElementType elementType) {
    myElementType = elementType;
  }

  public @Nullable IElementType getElementType() {
    return myElementType;
  }

  protected @Nullable <T> T findChildByClass(Class<T> aClass) {
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (aClass.isInstance(child)) return aClass.cast(child);
    }
    return null;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof SqlVisitor) {
      accept((SqlVisitor)visitor);
    }
    else {
      visitor.visitElement(this);
    }
  }

  public void accept(SqlVisitor visitor) {
    visitor.visitSqlElement(this);
  }

  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state,
                                     @Nullable PsiElement lastParent, @NotNull PsiElement place) {
    return processImplicitContextDeclarations(processor, state, lastParent, place);
  }

  /** Declarations the element makes visible without naming them; none here. */
  public boolean processImplicitContextDeclarations(PsiScopeProcessor processor, ResolveState state, PsiElement lastParent,
                                                    PsiElement place) {
    return true;
  }
}

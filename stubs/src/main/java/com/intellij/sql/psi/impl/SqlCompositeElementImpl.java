// Stand-in for the host: the base of the SQL engine's composite PSI elements (built from an element type).
package com.intellij.sql.psi.impl;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.sql.psi.SqlElement;
import org.jetbrains.annotations.Nullable;

public class SqlCompositeElementImpl implements SqlElement {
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
}

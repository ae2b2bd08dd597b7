package com.intellij.lang.javascript.index;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;

/** Stands for a symbol of the file index until the element it names is needed. */
public interface JSNamedElementProxy extends PsiNamedElement {
  /** The index item the proxy was made from. */
  JSNamedElementIndexItem getIndexItem();

  /** The kind of declaration the symbol comes from. */
  JSNamedElementIndexItemBase.NamedItemType getType();

  /** The element the symbol names, found in its file. */
  PsiElement getElement();
}

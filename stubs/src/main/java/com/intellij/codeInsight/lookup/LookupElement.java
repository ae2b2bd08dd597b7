// Stand-in for the host: one item of the completion list.
package com.intellij.codeInsight.lookup;

import org.jetbrains.annotations.NotNull;

public abstract class LookupElement extends com.intellij.openapi.util.UserDataHolderBase {
  public static final LookupElement[] EMPTY_ARRAY = new LookupElement[0];

  public abstract @NotNull String getLookupString();

  public @NotNull Object getObject() {
    return this;
  }

  /** The element the item stands for, when its object is one. */
  public @org.jetbrains.annotations.Nullable com.intellij.psi.PsiElement getPsiElement() {
    Object object = getObject();
    return object instanceof com.intellij.psi.PsiElement ? (com.intellij.psi.PsiElement)object : null;
  }

  /** Fills the item's presentation; by default its text is the lookup string. */
  public void renderElement(LookupElementPresentation presentation) {
    presentation.setItemText(getLookupString());
  }

  @Override
  public String toString() {
    return getLookupString();
  }
}

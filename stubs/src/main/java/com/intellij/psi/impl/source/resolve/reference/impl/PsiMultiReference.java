// Stand-in for the host: several references found at one place of an element, taken as one.
package com.intellij.psi.impl.source.resolve.reference.impl;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiMultiReference implements PsiReference {
  private final PsiReference[] myReferences;
  private final PsiElement myElement;

  public PsiMultiReference(PsiReference @NotNull [] references, @NotNull PsiElement element) {
    myReferences = references;
    myElement = element;
  }

  public PsiReference @NotNull [] getReferences() {
    return myReferences.clone();
  }

  @Override
  public @NotNull PsiElement getElement() {
    return myElement;
  }

  /** The range of the first reference. */
  @Override
  public @NotNull TextRange getRangeInElement() {
    return myReferences.length == 0 ? new TextRange(0, 0) : myReferences[0].getRangeInElement();
  }

  /** The target of the first reference that resolves. */
  @Override
  public @Nullable PsiElement resolve() {
    for (PsiReference reference : myReferences) {
      PsiElement target = reference.resolve();
      if (target != null) return target;
    }
    return null;
  }
}

// Stand-in for the host: the Ruby engine's reference of a call argument described by a parameter definition.
package org.jetbrains.plugins.ruby.ruby.codeInsight.paramDefs;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public class ParamDefReference implements PsiReference {
  private final PsiElement myElement;
  private final List<PsiReference> myReferences;

  public ParamDefReference(@NotNull PsiElement element, PsiReference @NotNull ... references) {
    myElement = element;
    myReferences = List.of(references);
  }

  @Override
  public @NotNull PsiElement getElement() {
    return myElement;
  }

  @Override
  public @NotNull TextRange getRangeInElement() {
    return TextRange.create(0, myElement.getTextLength());
  }

  /** The first wrapped reference that resolves. */
  @Override
  public @Nullable PsiElement resolve() {
    for (PsiReference reference : myReferences) {
      PsiElement target = reference.resolve();
      if (target != null) return target;
    }
    return null;
  }
}

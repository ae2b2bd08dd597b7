// Stand-in for the host: a stereotype bean whose annotation may be meta-annotated.
package com.intellij.spring.model.jam.stereotype;

import com.intellij.psi.PsiClass;
import org.jetbrains.annotations.NotNull;

public abstract class SpringMetaStereotypeComponent extends SpringStereotypeElement {
  private final PsiClass myClass;

  protected SpringMetaStereotypeComponent(@NotNull String annotation, @NotNull PsiClass psiClass) {
    super(annotation);
    myClass = psiClass;
  }

  @Override
  public @NotNull PsiClass getPsiElement() {
    return myClass;
  }
}

// Stand-in for the host: the CDI plug-in's @Specializes model element.
package com.intellij.cdi.jam.specialization;

import com.intellij.psi.PsiClass;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CdiSpecializes {
  public abstract static class ClassMapping extends CdiSpecializes {
    public abstract @Nullable PsiClass getSpecializedMember();

    public abstract @NotNull PsiClass getPsiElement();
  }
}

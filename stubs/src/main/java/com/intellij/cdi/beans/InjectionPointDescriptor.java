// Stand-in for the host: the CDI plug-in's injection point (an injected field, parameter or method).
package com.intellij.cdi.beans;

import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierListOwner;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiVariable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InjectionPointDescriptor {
  private final PsiModifierListOwner myOwner;

  public InjectionPointDescriptor(@NotNull PsiModifierListOwner owner) {
    myOwner = owner;
  }

  public @NotNull PsiModifierListOwner getOwner() {
    return myOwner;
  }

  public @Nullable PsiType getType() {
    if (myOwner instanceof PsiVariable) return ((PsiVariable)myOwner).getType();
    if (myOwner instanceof PsiMethod) return ((PsiMethod)myOwner).getReturnType();
    return null;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof InjectionPointDescriptor && myOwner.equals(((InjectionPointDescriptor)o).myOwner);
  }

  @Override
  public int hashCode() {
    return myOwner.hashCode();
  }
}

package com.intellij.lang.aspectj.augment;

import com.intellij.lang.aspectj.psi.PsiInterTypeMethod;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.light.LightMethod;
import org.jetbrains.annotations.NotNull;

/**
 * A non-abstract inter-type method of an interface, shown as a member of a class that implements it.
 */
public class LightInterTypeMethod extends LightMethod {
  public LightInterTypeMethod(@NotNull PsiInterTypeMethod method, @NotNull PsiClass containingClass) {
    super(method.getManager(), method, containingClass);
  }

  /** Navigates to the declaration in the aspect. */
  @Override
  public @NotNull PsiElement getNavigationElement() {
    return myMethod;
  }
}

// Stand-in for the host: a method made in memory from another one, placed in a given class.
package com.intellij.psi.impl.light;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Forwards name, return type and parameter list to the wrapped method, and reports the class given
 * at construction as its container.
 */
public class LightMethod implements PsiMethod {
  protected final PsiMethod myMethod;
  protected final PsiClass myContainingClass;
  private final PsiManager myManager;

  public LightMethod(@NotNull PsiManager manager, @NotNull PsiMethod method, @NotNull PsiClass containingClass) {
    myManager = manager;
    myMethod = method;
    myContainingClass = containingClass;
  }

  @Override
  public @NotNull PsiManager getManager() {
    return myManager;
  }

  @Override
  public @NotNull String getName() {
    return myMethod.getName();
  }

  @Override
  public @Nullable PsiType getReturnType() {
    return myMethod.getReturnType();
  }

  @Override
  public @NotNull PsiParameterList getParameterList() {
    return myMethod.getParameterList();
  }

  public @Nullable PsiClass getContainingClass() {
    return myContainingClass;
  }
}

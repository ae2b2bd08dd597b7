// Stand-in for the host: a Java class type.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

public abstract class PsiClassType extends PsiType {
  public abstract @Nullable PsiClass resolve();

  public @org.jetbrains.annotations.NotNull ClassResolveResult resolveGenerics() {
    PsiClass aClass = resolve();
    return () -> aClass;
  }

  /** The class a type names, with its type arguments. */
  public interface ClassResolveResult extends JavaResolveResult {
    ClassResolveResult EMPTY = () -> null;

    @Override
    @Nullable PsiClass getElement();
  }
}

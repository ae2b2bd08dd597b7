// Stand-in for the host: a Java method.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PsiMethod extends PsiMember {
  PsiMethod[] EMPTY_ARRAY = new PsiMethod[0];

  @Nullable PsiType getReturnType();

  @NotNull PsiParameterList getParameterList();

  default @Nullable PsiTypeElement getReturnTypeElement() {
    return null;
  }

  default @NotNull String getName() {
    return "";
  }

  default @Nullable PsiIdentifier getNameIdentifier() {
    return null;
  }

  /**
   * Ignores the substitutor; IntelliJ builds the signature from the method and substitutor.
   */
  default @NotNull com.intellij.psi.util.MethodSignature getSignature(@NotNull PsiSubstitutor substitutor) {
    return new com.intellij.psi.util.MethodSignature() { };
  }

  default boolean isConstructor() {
    return false;
  }

  default @NotNull HierarchicalMethodSignature getHierarchicalMethodSignature() {
    return new HierarchicalMethodSignature() { };
  }
}

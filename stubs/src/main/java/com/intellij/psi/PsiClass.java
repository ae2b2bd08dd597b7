// Stand-in for the host: a Java class of the PSI tree.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PsiClass extends PsiMember {

  default @Nullable String getQualifiedName() {
    return null;
  }

  default @Nullable String getName() {
    return null;
  }

  default boolean isInterface() {
    return false;
  }

  default boolean isEnum() {
    return false;
  }

  default @Nullable PsiIdentifier getNameIdentifier() {
    return null;
  }

  default boolean isAnnotationType() {
    return false;
  }

  default PsiField @NotNull [] getAllFields() {
    return PsiField.EMPTY_ARRAY;
  }

  default PsiMethod @NotNull [] findMethodsByName(@NotNull String name, boolean checkBases) {
    return PsiMethod.EMPTY_ARRAY;
  }

  default PsiMethod @org.jetbrains.annotations.NotNull [] getMethods() {
    return PsiMethod.EMPTY_ARRAY;
  }

  default PsiClass @NotNull [] getInterfaces() {
    return new PsiClass[0];
  }

  default @Nullable PsiMethod findMethodBySignature(@NotNull PsiMethod patternMethod, boolean checkBases) {
    return null;
  }

  PsiClass[] EMPTY_ARRAY = new PsiClass[0];

  default @Nullable PsiField findFieldByName(@NotNull String name, boolean checkBases) {
    return null;
  }
}

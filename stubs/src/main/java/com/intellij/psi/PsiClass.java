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
}

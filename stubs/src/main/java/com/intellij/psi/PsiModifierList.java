// Stand-in for the host: the modifiers and annotations of a Java element.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PsiModifierList extends PsiElement {
  /**
   * Always false here; IntelliJ checks both explicit and implied modifiers.
   */
  default boolean hasModifierProperty(@NotNull String name) {
    return false;
  }

  default PsiAnnotation @NotNull [] getAnnotations() {
    return PsiAnnotation.EMPTY_ARRAY;
  }

  default @Nullable PsiAnnotation findAnnotation(@NotNull String qualifiedName) {
    for (PsiAnnotation annotation : getAnnotations()) {
      if (qualifiedName.equals(annotation.getQualifiedName())) return annotation;
    }
    return null;
  }

  default boolean hasExplicitModifier(@NotNull String name) {
    return false;
  }
}

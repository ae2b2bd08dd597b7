// Stand-in for the host: a Java element that has modifiers and annotations.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PsiModifierListOwner extends PsiElement {
  /**
   * Null by default in this stub, where IntelliJ declares it abstract.
   */
  default @Nullable PsiModifierList getModifierList() {
    return null;
  }

  default boolean hasModifierProperty(@NotNull String name) {
    PsiModifierList list = getModifierList();
    return list != null && list.hasModifierProperty(name);
  }

  default boolean hasAnnotation(@NotNull String fqn) {
    PsiModifierList list = getModifierList();
    return list != null && list.findAnnotation(fqn) != null;
  }
}

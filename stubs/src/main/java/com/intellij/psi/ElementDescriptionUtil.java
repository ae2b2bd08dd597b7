// Stand-in for the host: describes an element for a location (no description providers here: the element's name).
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

public final class ElementDescriptionUtil {
  private ElementDescriptionUtil() {
  }

  public static @NotNull String getElementDescription(@NotNull PsiElement element, @NotNull ElementDescriptionLocation location) {
    String name = element instanceof PsiNamedElement ? ((PsiNamedElement)element).getName() : null;
    return name != null ? name : "";
  }
}

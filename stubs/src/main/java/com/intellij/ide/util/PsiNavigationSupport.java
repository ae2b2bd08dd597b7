// Stand-in for the host: makes navigation targets for PSI elements (none here).
package com.intellij.ide.util;

import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiNavigationSupport {
  private static final PsiNavigationSupport INSTANCE = new PsiNavigationSupport();

  public static @NotNull PsiNavigationSupport getInstance() {
    return INSTANCE;
  }

  public @Nullable Navigatable getDescriptor(@NotNull PsiElement element) {
    return null;
  }
}

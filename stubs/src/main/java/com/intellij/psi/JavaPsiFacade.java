// Stand-in for the host: the entry to Java PSI of a project.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

import com.intellij.psi.search.GlobalSearchScope;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public abstract class JavaPsiFacade {
  private static final PsiElementFactory ourFactory = new PsiElementFactory() { };

  public static @NotNull PsiElementFactory getElementFactory(@NotNull Project project) {
    return ourFactory;
  }

  private static final JavaPsiFacade ourInstance = new JavaPsiFacade() { };

  public static @NotNull JavaPsiFacade getInstance(@NotNull Project project) {
    return ourInstance;
  }

  public @Nullable PsiClass findClass(@NotNull String qualifiedName, @NotNull GlobalSearchScope scope) {
    return null;
  }

  public @NotNull PsiElementFactory getElementFactory() {
    return ourFactory;
  }

  public boolean isInPackage(@NotNull PsiElement element, @NotNull PsiPackage aPackage) {
    return false;
  }
}

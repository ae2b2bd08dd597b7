package com.intellij.lang.ruby.rbs.model.psi;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;

import org.jetbrains.annotations.NotNull;

/**
 * Scopes in which RBS signatures are collected for a project.
 */
public final class RbsSearchScope {
  private RbsSearchScope() {
  }

  /**
   * The project with its libraries, which hold the bundled signatures.
   */
  public static @NotNull GlobalSearchScope collectionScope(@NotNull Project project) {
    return GlobalSearchScope.allScope(project);
  }

  public static @NotNull GlobalSearchScope collectionScope(@NotNull PsiElement element) {
    return collectionScope(element.getProject());
  }
}

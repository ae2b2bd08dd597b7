// Stand-in for the host: resolving of Thymeleaf references (the stand-in host offers no declarations).
package com.intellij.thymeleaf.lang.support.utils;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.thymeleaf.lang.support.ThymeleafElementProcessor;
import org.jetbrains.annotations.NotNull;

public final class ThymeleafResolveUtil {
  private ThymeleafResolveUtil() {
  }

  /** Offers the processor every declaration visible from the reference; returns false when it stopped. */
  public static boolean processReference(@NotNull PsiElement reference, @NotNull ThymeleafElementProcessor processor) {
    return true;
  }

  /** The part of the scope that holds Thymeleaf templates. */
  public static @NotNull GlobalSearchScope getThymeleafFilesScope(@NotNull Project project, @NotNull GlobalSearchScope scope) {
    return scope;
  }
}

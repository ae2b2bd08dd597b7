// Stand-in for the host: finds the values passed to template resolver setters (the stand-in host searches no code).
package com.intellij.thymeleaf.references.paths;

import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.SearchScope;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public final class ThymeleafTemplateResolverMethodsSearchHelper {
  private ThymeleafTemplateResolverMethodsSearchHelper() {
  }

  public static @NotNull Collection<Pair<PsiElement, String>> getTemplateResolverPrefixExpressions(@Nullable PsiClass resolverClass, @NotNull String methodName,
                                                                                                   @NotNull SearchScope scope) {
    return Collections.emptyList();
  }

  public static @NotNull Set<String> getTemplateResolverPrefixes(@Nullable PsiClass resolverClass, @NotNull String methodName, @NotNull SearchScope scope) {
    return Collections.emptySet();
  }
}

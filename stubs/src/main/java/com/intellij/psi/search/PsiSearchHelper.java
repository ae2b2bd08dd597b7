// Stand-in for the host: word search over the project index (no index here: nothing is found).
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public interface PsiSearchHelper {
  Service SERVICE = new Service();

  default boolean processElementsWithWord(TextOccurenceProcessor processor, SearchScope searchScope, String text,
                                          short searchContext, boolean caseSensitive) {
    return true;
  }

  /** Hands out the search helper of a project. */
  final class Service {
    private static final PsiSearchHelper ourHelper = new PsiSearchHelper() { };

    public PsiSearchHelper getInstance(Project project) {
      return ourHelper;
    }
  }

  static @NotNull PsiSearchHelper getInstance(@NotNull Project project) {
    return SERVICE.getInstance(project);
  }

  default @NotNull SearchScope getUseScope(@NotNull com.intellij.psi.PsiElement element) {
    return element.getUseScope();
  }
}
